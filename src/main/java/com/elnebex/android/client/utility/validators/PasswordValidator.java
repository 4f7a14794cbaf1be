package com.elnebex.android.client.utility.validators;

/**
 * At least 6 characters, the same rule as the phone sign-up.
 */
public class PasswordValidator {

    private static final int MIN_LENGTH = 6;

    public static boolean validate(String password) {
        return password != null && password.length() >= MIN_LENGTH;
    }
}
