/*
 * Shows a progress dialog, then requests an auth token in the background. On success it puts the
 * token into the photos URL, hands that URL to another app with ACTION_VIEW and finishes. On
 * failure it logs the error, dismisses the dialog and finishes without opening anything.
 */
package com.elnebex.android.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.RequestAuthTokenTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.StringUtil;

/**
 * Opens the web photos page in the browser, signed in with a one-time token, and closes itself.
 */
public class PhotosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JottaProgressDialog.show(this);
        new RequestAuthTokenTask() {
            @Override
            public void onResultReady(String result) {
                JottaProgressDialog.dismissDialog();
                // For example, the token abc gives the photos_url string followed by ?token=abc.
                String url = StringUtil.getString(R.string.photos_url) + "?token=" + result;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                JottaProgressDialog.dismissDialog();
                finish();
            }
        }.execute();
    }
}
