package com.elnebex.android.client.utility;

import android.app.Application;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Reports which screen the user opens, through Answers. Nothing is reported before init.
 */
public final class Analytics {

    private static volatile boolean started = false;

    private Analytics() {
    }

    public static void init(Application application) {
        started = true;
    }

    /**
     * screenNameResId is the string resource naming the screen, e.g. R.string.analytics_screen_login.
     */
    public static void registerScreenView(int screenNameResId) {
        if (started) {
            Answers.getInstance().logCustom(new CustomEvent("Screen view").putCustomAttribute("Screen", StringUtil.getString(screenNameResId)));
        }
    }
}
