// Stand-in for the Answers analytics service, which can't be had here: an event with a name.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
        attributes.put("event", eventName);
    }
}
