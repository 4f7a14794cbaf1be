/*
 * Static checks comparing Build.VERSION.SDK_INT with a release constant using >=, so each returns
 * true on that release and on every later one.
 */
package com.elnebex.android.client.filebrowser;

import android.os.Build;

/**
 * Whether the device runs at least the named Android version.
 */
public final class SdkUtils {

    /**
     * Private, so the class is never instantiated.
     */
    private SdkUtils() {
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasIceCreamSandwichMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }
}
