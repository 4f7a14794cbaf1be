/*
 * Passes connection events to the SuperActivity given at construction, which it keeps for as long
 * as the receiver lives. onReceive reads the state name from the intent extra, turns it into a
 * NetworkStateReceiver.States value, and calls the matching activity method or shows the matching
 * UI. Any other state does nothing. Exceptions from these reactions are logged and not passed on.
 * The valueOf lookup sits before the try, so its exception for an unknown state name is not caught
 * here.
 */
package com.elnebex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Toast;

import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

/**
 * Reacts to NETWORK_CONNECTION_CHANGE_EVENT for a SuperActivity, as SuperFragment does inline:
 * the no-connection dialog on disconnect and off again on reconnect, the no-more-space dialog, and
 * a log out when the account is locked.
 */
public class OnNetStateChangeReceiver extends BroadcastReceiver {

    private final SuperActivity activity;

    public OnNetStateChangeReceiver(SuperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JottaLog.e("Network state has changed!!!!");
        if (intent.getAction().equals("NETWORK_CONNECTION_CHANGE_EVENT")) {
            final String msg = intent.getExtras().getString("NETWORK_CONNECTION_CHANGE_EVENT_MSG");
            // Without the extra, the broadcast is dropped.
            if (msg != null) {
                NetworkStateReceiver.States state = NetworkStateReceiver.States.valueOf(msg);
                try {
                    if (state.equals(NetworkStateReceiver.States.DISCONNECTED)) {
                        activity.onDisconnected();
                    } else if (state.equals(NetworkStateReceiver.States.CONNECTED)) {
                        activity.onReConnected();
                    } else if (state.equals(NetworkStateReceiver.States.NO_MORE_SPACE)) {
                        // Posted to the UI thread, so the dialog is built there whichever thread
                        // delivers the broadcast.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SuperActivity.showNoMoreSpaceDialog(activity);
                            }
                        });
                    } else if (state.equals(NetworkStateReceiver.States.ACCOUNT_LOCKED)) {
                        SyncNotificationManager.notifyAccountLocked();
                        Toast.makeText(context, StringUtil.getString(R.string.account_locked_msg), Toast.LENGTH_LONG).show();
                        Utility.logOut(activity);
                    }
                } catch (WindowManager.BadTokenException e) {
                    JottaLog.ex(e);
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
            }
        }
    }
}
