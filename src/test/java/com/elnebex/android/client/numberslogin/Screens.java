package com.elnebex.android.client.numberslogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/** What a user does on the login screens, and what the tests read back from the stub. */
final class Screens {

    private Screens() {
    }

    /** The stub, a device on Wi-Fi, and the app started from its launcher; the activity in front. */
    static FragmentActivity launch() throws Exception {
        TestHost.stub();
        TestHost.device(ConnectivityManager.TYPE_WIFI);
        return (FragmentActivity) TestHost.follow(TestHost.launch());
    }

    static <T extends Activity> T open(Class<T> type) {
        return type.cast(TestHost.start(new Intent(RuntimeEnvironment.getApplication(), type)));
    }

    static Fragment screen(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        TestHost.idleUntil(() -> true);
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
        click(a, R.id.phone_number_send);
        TestHost.idleUntil(() -> next.isInstance(screen(a)));
    }

    /** Types the code, three digits in each field, on ValidateCodeFragment and submits it. */
    static void enterCode(Activity a, String code) throws Exception {
        type(a, R.id.validation_code_1, code.substring(0, 3));
        type(a, R.id.validation_code_2, code.substring(3));
        click(a, R.id.submit_code);
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /** Runs the main looper (clock included) until the app starts an activity; its class name. */
    static String started() throws Exception {
        return nextStarted().getComponent().getClassName();
    }

    static Intent nextStarted() throws Exception {
        TestHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Dialog waitForDialog(String message) throws Exception {
        TestHost.idleUntil(() -> message.equals(dialogMessage()));
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the alert in front (not of a progress dialog), or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null || !d.isShowing() || d instanceof ProgressDialog ? null : d.findViewById(android.R.id.message);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Whether the storage server takes this login. */
    static boolean serverTakes(String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://jfs.elnebex.com/jfs/" + user).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return c.getResponseCode() == 200;
    }

    /** The account the phone-login service names for a number ("00<country><number>"), or null. */
    static String accountOf(String number) throws Exception {
        FindResponse r = new Opin().phoneService().find(number, "elnebex").execute().body();
        return r == null ? null : r.username;
    }
}
