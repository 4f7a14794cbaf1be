/*
 * Opens the forgot-password dialog from the login screen through ask, which types an address and
 * presses Send. It then checks the outcome on the dialog, in a toast and in the stub's codes file.
 * A malformed address keeps the dialog open with an error on its field; a valid one closes it and
 * adds a mail line to the codes file.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The forgotten-password dialog of the login screen: a sent mail, an unknown address. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void sendsTheResetMail() throws Exception {
        FragmentActivity a = Screens.launch();
        TestHost.tap(a, R.id.go_to_login);
        // This length is used later as the substring start, so mails already in the file are
        // skipped when searching.
        long mailsBefore = StubServer.codesFile().length();

        AlertDialog dialog = ask(a, "testuser@example");
        assertTrue(dialog.isShowing());
        // The dialog stays open on the malformed address, so the same dialog is reused by typing a
        // valid address and pressing Send again.
        assertEquals(a.getString(R.string.invalid_email), ((TextView) dialog.findViewById(R.id.input)).getError());
        ((TextView) dialog.findViewById(R.id.input)).setText("testuser@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> a.getString(R.string.phone_login_email_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!dialog.isShowing());
        String mails = new String(Files.readAllBytes(StubServer.codesFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(mails.substring((int) mailsBefore).contains("to testuser@example.com: password reset for testuser"));

        ask(a, "nobody@example.com");
        TestHost.idleUntil(() -> a.getString(R.string.phone_login_email_unknown).equals(ShadowToast.getTextOfLatestToast()));
        // An unknown address only shows a toast; no username is stored.
        assertEquals("", SettingManager.getInstance().getUsername());
    }

    /** Opens the dialog, types the address and presses Send. */
    private static AlertDialog ask(FragmentActivity a, String email) throws Exception {
        TestHost.tap(a, R.id.forgot_password);
        // The latest dialog is the one this tap just opened. The cast expects the support-library
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> true);
        return dialog;
    }
}
