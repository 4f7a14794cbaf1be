// Stand-in for the Crashlytics crash-reporting service, which can't be had here: it only writes
// what the app hands it to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }
}
