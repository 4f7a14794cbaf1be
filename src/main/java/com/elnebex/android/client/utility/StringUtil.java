package com.elnebex.android.client.utility;

import com.elnebex.android.client.MyApplicationAbstract;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The string resource in the app's current language.
     */
    public static String getString(int resId) {
        return MyApplicationAbstract.getAppContext().getString(resId);
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The string without leading and trailing white space, or null when nothing is left.
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    /**
     * The first character in upper case, the rest unchanged: "camera_uploads" gives
     * "Camera_uploads".
     */
    public static String capitalize(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
