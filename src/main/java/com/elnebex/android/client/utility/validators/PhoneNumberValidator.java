package com.elnebex.android.client.utility.validators;

import java.util.regex.Pattern;

/**
 * A phone number in one of the three forms the login takes: "+4712345678", "004712345678" or a
 * local "12345678"; 6 to 15 digits after the prefix. Anything with a letter, like a username, is
 * not a phone number.
 */
public class PhoneNumberValidator {

    private static final Pattern PHONE_NUMBER = Pattern.compile("^(\\+|00)?[0-9]{6,15}$");

    public static boolean validate(String number) {
        return number != null && PHONE_NUMBER.matcher(number).matches();
    }
}
