/*
 * Holds one country's dialing code, name and country code, formats them for display and tells
 * whether the country matches the device's default locale.
 */
package com.elnebex.android.client.numberslogin;

import java.util.Locale;

public class TelephoneCountryCode {
    private String telephoneCode;
    private String countryName;
    private String countryCode;

    public TelephoneCountryCode(String telephoneCode, String countryName, String countryCode) {
        this.telephoneCode = telephoneCode;
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public String getTelephoneCode() {
        return telephoneCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * With name "Norway" and code "47" this gives "Norway (+47)"; the plus sign is added here, so
     * telephoneCode is expected without one.
     */
    public String getDisplayNameWithCode() {
        return countryName + " (+" + telephoneCode + ")";
    }

    public boolean isMyLocale() {
        // An exact, case-sensitive match against the locale's country, such as "NO"; a null
        // countryCode throws here.
        return countryCode.equals(Locale.getDefault().getCountry());
    }
}
