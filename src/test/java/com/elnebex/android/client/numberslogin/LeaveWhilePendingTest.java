package com.elnebex.android.client.numberslogin;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user leaves a login screen by its own link while its request is pending: the reply, or the
 * failure, that comes after finds the screen gone and the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveWhilePendingTest {

    @Test
    public void repliesAfterLeavingAreDropped() throws Exception {
        StubServer stub = TestHost.stub();
        FragmentActivity a = Screens.launch();

        // "Wrong number?" while the code is checked
        Screens.sendNumber(a, "99887711", ValidateCodeFragment.class);
        Screens.type(a, R.id.validation_code_1, "000");
        Screens.type(a, R.id.validation_code_2, "000");
        a.findViewById(R.id.submit_code).performClick();
        leave(a);

        // The number is looked up, then the network goes; the user leaves right after the reply,
        // and the code request fails
        Screens.pickCountry(a, "NO");
        Screens.type(a, R.id.phone_number, "99887722");
        a.findViewById(R.id.phone_number_send).performClick();
        Thread.sleep(1000);
        stub.stop();
        new Handler(Looper.getMainLooper()).post(() -> away(a));
        settle();

        // The login screen's lookup of a number fails after leaving, then the number screen's
        Screens.type(a, R.id.usernameField, "+4712345678");
        Screens.type(a, R.id.passwordField, "test1234");
        a.findViewById(R.id.submit_password).performClick();
        leave(a);
        Screens.type(a, R.id.phone_number, "99887733");
        a.findViewById(R.id.phone_number_send).performClick();
        leave(a);

        // The forgotten-password mail fails after leaving
        TestHost.tap(a, R.id.forgot_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText("testuser@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leave(a);
    }

    private static void leave(FragmentActivity a) throws Exception {
        away(a);
        settle();
    }

    /**
     * Leaves the screen in front by its link before the main looper runs on (ButterKnife would
     * ignore a tap until then).
     */
    private static void away(FragmentActivity a) {
        Fragment f = Screens.screen(a);
        if (f instanceof ValidateCodeFragment) {
            ((ValidateCodeFragment) f).back();
        } else if (f instanceof FindNumberFragment) {
            ((FindNumberFragment) f).showLogin();
        } else {
            ((LoginFragment) f).goToSignup();
        }
        a.getSupportFragmentManager().executePendingTransactions();
    }

    /** Lets the late replies come (2 s). */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 2000;
        TestHost.idleUntil(() -> System.currentTimeMillis() > end);
    }
}
