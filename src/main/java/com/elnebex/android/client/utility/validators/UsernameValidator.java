package com.elnebex.android.client.utility.validators;

import java.util.regex.Pattern;

/**
 * 3 to 30 letters, digits, '.', '_' or '-', starting with a letter or digit, e.g. "ann.smith".
 */
public class UsernameValidator {

    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{2,29}$");

    public static boolean validate(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }
}
