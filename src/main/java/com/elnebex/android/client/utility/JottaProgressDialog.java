package com.elnebex.android.client.utility;

import android.app.ProgressDialog;
import android.content.Context;

import com.elnebex.android.client.R;

/**
 * One app-wide progress dialog. show replaces any dialog still showing, and dismissDialog may be
 * called when none is showing.
 */
public class JottaProgressDialog {

    private static ProgressDialog progressDialog;

    public static void show(Context context) {
        dismissDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringUtil.getString(R.string.please_wait));
        // The caller ends it when its work is done.
        progressDialog.setCancelable(false);
        Utility.showDialogSafe(progressDialog);
    }

    public static void dismissDialog() {
        if (progressDialog != null) {
            Utility.dismissDialogSafe(progressDialog);
            progressDialog = null;
        }
    }
}
