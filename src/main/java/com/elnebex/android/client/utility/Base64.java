package com.elnebex.android.client.utility;

/**
 * Base64 for HTTP Basic credentials: one line, no line breaks.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
