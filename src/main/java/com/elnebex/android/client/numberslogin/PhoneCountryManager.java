/*
 * Builds the list of countries that have a telephone code by matching the platform's ISO country
 * codes against the country_codes resource. As it builds the list, it remembers the entry for the
 * device's locale in a static field. getMyCountry returns that cached entry, building the list
 * first if the entry is not yet set.
 */
package com.elnebex.android.client.numberslogin;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PhoneCountryManager {

    private static TelephoneCountryCode myCountry;

    /**
     * @return countries that have a telephone code, sorted by name
     */
    public static ArrayList<TelephoneCountryCode> getCountries() {
        ArrayList<TelephoneCountryCode> countries = new ArrayList<>();

        String[] codeAndCountries = MyApplicationAbstract.getAppContext().getResources().getStringArray(R.array.country_codes);
        String[] countryCodes = Locale.getISOCountries();

        for (int i = 0; i < countryCodes.length; i++) {
            String isoCountryCode = countryCodes[i];
            Locale locale = new Locale("", isoCountryCode);

            // Each entry must read '<telephone code>,<ISO code>', so '123,XX' gives code '123' for
            // ISO code 'XX'. Only the first matching entry per ISO code is used, and entries whose
            // ISO code the platform does not list are never added.
            for (int j = 0; j < codeAndCountries.length; j++) {
                String codeAndCountry = codeAndCountries[j];
                String[] split = codeAndCountry.split(",");
                String isoCode = split[1];
                if (isoCode.equals(isoCountryCode)) {
                    TelephoneCountryCode countryCode = new TelephoneCountryCode(split[0], locale.getDisplayCountry(), isoCountryCode);
                    // If no entry matches the locale, myCountry stays null and getMyCountry
                    // rebuilds the list on every call.
                    if (countryCode.isMyLocale()) {
                        myCountry = countryCode;
                    }
                    countries.add(countryCode);
                    break;
                }
            }
        }

        Collections.sort(countries, new Comparator<TelephoneCountryCode>() {
            @Override public int compare(TelephoneCountryCode lhs, TelephoneCountryCode rhs) {
                // Plain String order, so names sort by character value rather than by locale
                // rules.
                return lhs.getCountryName().compareTo(rhs.getCountryName());
            }
        });
        return countries;
    }

    public static TelephoneCountryCode getMyCountry() {
        if (myCountry != null) {
            return myCountry;
        } else {
            getCountries();
            return myCountry;
        }
    }
}
