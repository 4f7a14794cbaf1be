package com.elnebex.android.client.utility;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A file size as the rest of the app shows sizes, e.g. "1.5 KB".
     */
    public static String getHumanReadableSize(long bytes) {
        return Utility.convertToStringRepresentation(bytes);
    }
}
