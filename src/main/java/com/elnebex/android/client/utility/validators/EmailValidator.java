/*
 * Checks the shape of an email address; null gives false.
 */
package com.elnebex.android.client.utility.validators;

import java.util.regex.Pattern;

/**
 * name@domain.tld, e.g. "ann.smith@example.com".
 */
public class EmailValidator {

    /**
     * A final dot and at least two letters are required, so "ann@localhost" fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean validate(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
