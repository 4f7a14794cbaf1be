package com.elnebex.android.client.numberslogin;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindResponse;
import com.github.kevinsawicki.http.HttpRequest;

/** What a user does on the login screens, and what the tests read back from the stub. */
final class Screens {

    private Screens() {
    }

    /** The stub, and the app started from its launcher; the activity in front. */
    static FragmentActivity launch() throws Exception {
        TestHost.stub();
        return (FragmentActivity) TestHost.follow(TestHost.launch());
    }

    static Fragment screen(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Picks the country (ISO code) in FindNumberFragment's spinner. */
    static void pickCountry(Activity a, String iso) {
        Spinner spinner = a.findViewById(R.id.country_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((TelephoneCountryCode) spinner.getItemAtPosition(i)).getCountryCode().equals(iso)) {
                spinner.setSelection(i);
            }
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types a Norwegian number on FindNumberFragment and sends it; waits for the next screen. */
    static void sendNumber(FragmentActivity a, String number, Class<? extends Fragment> next) throws Exception {
        pickCountry(a, "NO");
        type(a, R.id.phone_number, number);
        TestHost.tap(a, R.id.phone_number_send);
        TestHost.idleUntil(() -> next.isInstance(screen(a)));
    }

    /** Types the code, three digits in each field, on ValidateCodeFragment and submits it. */
    static void enterCode(Activity a, String code) throws Exception {
        type(a, R.id.validation_code_1, code.substring(0, 3));
        type(a, R.id.validation_code_2, code.substring(3));
        TestHost.tap(a, R.id.submit_code);
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /** Whether the storage server takes this login. */
    static boolean serverTakes(String user, String password) {
        return HttpRequest.get("https://jfs.elnebex.com/jfs/" + user).basic(user, password).code() == 200;
    }

    /** The account the phone-login service names for a number ("00<country><number>"), or null. */
    static String accountOf(String number) throws Exception {
        FindResponse r = new Opin().phoneService().find(number, "elnebex").execute().body();
        return r == null ? null : r.username;
    }
}
