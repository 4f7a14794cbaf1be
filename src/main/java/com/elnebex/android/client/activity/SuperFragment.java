/*
 * Base activity that listens for app-wide broadcasts about authentication errors and network
 * state, and reacts with dialogs, a toast or logout. onCreate registers both receivers on the
 * application context, guarded by the app's broadcast permission. onDestroy removes them and
 * dismisses the no-connection dialog. Subclasses supply _onDisconnected and _onReConnected, which
 * the network receiver calls after showing or dismissing that dialog. The two dialog fields keep
 * the last dialog built, so a broadcast that arrives while a dialog is showing does not open a
 * second one.
 */
package com.elnebex.android.client.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public abstract class SuperFragment extends AppCompatActivity {

    /**
     * Logs out on AUTH_ERROR_KILL_ACTIVITY signals
     */
    public final BroadcastReceiver onAuthErrorKillMeSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so this check repeats the
            // IntentFilter given in onCreate.
            if (intent.getAction().equals("AUTH_ERROR_KILL_ACTIVITY")) {
                Utility.logOut(SuperFragment.this, true);
            }
        }
    };

    /**
     * Each field holds the last dialog its show method built; a new dialog is built only when the
     * field is null or its dialog is no longer showing.
     */
    private Dialog accountLockedDialog;
    private Dialog noNetConnectionDialog;

    /**
     * Is called when network state has switched to connected.
     */
    protected abstract void _onReConnected();

    /**
     * Is called when network state has switched to disconnected.
     */
    protected abstract void _onDisconnected();


    /**
     * Reacts to network state change broadcasts
     */
    private final BroadcastReceiver onNetStateChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JottaLog.e("Network state has changed!!!!");
            if (intent.getAction().equals("NETWORK_CONNECTION_CHANGE_EVENT")) {
                // The new state travels in an extra as the name of a NetworkStateReceiver.States
                // constant; when that extra is missing, msg is null and the broadcast is ignored.
                final String msg = intent.getExtras().getString("NETWORK_CONNECTION_CHANGE_EVENT_MSG");
                if (msg != null) {
                    // valueOf maps the name back to its constant, e.g. the string DISCONNECTED
                    // becomes States.DISCONNECTED.
                    NetworkStateReceiver.States state = NetworkStateReceiver.States.valueOf(msg);
                    if (state.equals(NetworkStateReceiver.States.DISCONNECTED)) {
                        try {
                            // The dialog is shown before the subclass hook runs. Both calls share
                            // one try, so a BadTokenException, which Android throws when the
                            // activity's window is no longer valid, is logged instead of escaping
                            // onReceive.
                            showNoNetConDialog();
                            _onDisconnected();
                        } catch (WindowManager.BadTokenException e) {
                            JottaLog.ex(e);
                        } catch (Exception e) {
                            JottaLog.ex(e);
                        }
                    } else if (state.equals(NetworkStateReceiver.States.CONNECTED)) {
                        try {
                            // This mirrors the disconnected branch: the dialog goes away and its
                            // field is cleared before _onReConnected runs, so the next loss of
                            // connection builds a fresh dialog.
                            dismissNoNetDialog();
                            _onReConnected();
                        } catch (WindowManager.BadTokenException e) {
                            JottaLog.ex(e);
                        } catch (Exception e) {
                            JottaLog.ex(e);
                        }
                    } else if (state.equals(NetworkStateReceiver.States.NO_MORE_SPACE)) {
                        try {
                            // The dialog is posted to the UI thread with this activity as its
                            // context.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SuperActivity.showNoMoreSpaceDialog(SuperFragment.this);
                                }
                            });
                        } catch (WindowManager.BadTokenException e) {
                            JottaLog.ex(e);
                        } catch (Exception e) {
                            JottaLog.ex(e);
                        }
                    } else if (state.equals(NetworkStateReceiver.States.ACCOUNT_LOCKED)) {
                        try {
                            JottaLog.ee("setAccountLocked!!! ACCOUNT_LOCKEDACCOUNT_LOCKEDACCOUNT_LOCKEDACCOUNT_LOCKEDACCOUNT_LOCKED");
                            // A locked account is handled with a system notification, a long toast
                            // on the receiving context and a logout; showAccountLockedDialog is
                            // not used here.
                            SyncNotificationManager.notifyAccountLocked();
                            Toast.makeText(context, StringUtil.getString(R.string.account_locked_msg), Toast.LENGTH_LONG).show();
                            Utility.logOut(SuperFragment.this);
                        } catch (WindowManager.BadTokenException e) {
                            JottaLog.ex(e);
                        } catch (Exception e) {
                            JottaLog.ex(e);
                        }
                    }
                }
            }
        }
    };

    /**
     * super runs first. Both receivers are registered on the application context rather than on
     * this activity, so onDestroy must unregister them; the application context outlives the
     * activity.
     */
    public void onCreate(Bundle savedInstanceState) {
        JottaLog.e("Super activity onCreate!");
        super.onCreate(savedInstanceState);
        // The permission argument lets only senders holding APP_BROADCAST_PERMISSION reach the
        // receiver. The null handler makes onReceive run on the main thread.
        MyApplicationAbstract.getAppContext().registerReceiver(this.onAuthErrorKillMeSignalReceiver, new IntentFilter("AUTH_ERROR_KILL_ACTIVITY"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
        MyApplicationAbstract.getAppContext().registerReceiver(this.onNetStateChangeListener, new IntentFilter("NETWORK_CONNECTION_CHANGE_EVENT"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
    }

    /**
     * unregister all receivers and close the no-connection dialog
     */
    @Override
    protected void onDestroy() {
        // The receivers are removed first, so no later broadcast can open a dialog on this
        // activity. The dialog is then dismissed, so the window is not leaked when the activity is
        // destroyed.
        unRegisterAllReceivers();
        dismissNoNetDialog();
        super.onDestroy();
    }

    /**
     * Each unregister has its own try. If the first receiver is not registered, unregisterReceiver
     * throws IllegalArgumentException, and the second receiver is still removed. Calling this
     * twice only logs.
     */
    public void unRegisterAllReceivers() {
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(this.onAuthErrorKillMeSignalReceiver);
        } catch (Exception e) {
            JottaLog.ex(e);
        }
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(this.onNetStateChangeListener);
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * shows "account locked" message dialog
     * see {@link #onNetStateChangeListener}
     */
    public void showAccountLockedDialog() {
        JottaLog.ee("showAccountLockedDialog!!! ACCOUNT_LOCKEDACCOUNT_LOCKEDACCOUNT_LOCKEDACCOUNT_LOCKEDACCOUNT_LOCKED");

        String mesg = "Account is locked! Unlock and try again!";
        // A dialog already on screen is left as it is, so the broadcast and the notification below
        // fire once for each dialog shown.
        if (accountLockedDialog == null || !accountLockedDialog.isShowing()) {
            // Asks listeners of SYNCRONIZE_VIEW_NEED_UPDATE to refresh; the broadcast is sent
            // through the application context.
            MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("SYNCRONIZE_VIEW_NEED_UPDATE"));
            SyncNotificationManager.notifyAccountLocked();
            // onBackPressed only logs, so the back key cannot close this dialog; the retry button
            // is the way out.
            accountLockedDialog = new Dialog(this, R.style.lightbox_dialog) {
                @Override
                public void onBackPressed() {
                    JottaLog.e("NO NO!");
                }
            };
            accountLockedDialog.setContentView(R.layout.account_locked_dialog);
            TextView text = (TextView) accountLockedDialog.findViewById(R.id.accountLockedDialogText);
            text.setText(mesg);
            Button retryBtn = (Button) accountLockedDialog.findViewById(R.id.account_locked_retry_button);

            retryBtn.setVisibility(View.VISIBLE);
            retryBtn.setText(StringUtil.getString(R.string.login_retry));

            // Retry clears the shared NetworkStateReceiver.accountIsLocked flag, closes the dialog
            // and starts MainActivity. It then runs the subclass reconnect hook and logs any
            // exception from it.
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JottaLog.ee("JE je je je");
                    NetworkStateReceiver.accountIsLocked = false;
                    Utility.dismissDialogSafe(accountLockedDialog);

                    Intent intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
                    startActivity(intent);

                    try {
                        _onReConnected();
                    } catch (WindowManager.BadTokenException e) {
                        JottaLog.ex(e);
                    } catch (Exception e) {
                        JottaLog.ex(e);
                    }
                }
            });
            Utility.showDialogSafe(accountLockedDialog);
        }
    }

    /**
     * shows "no connection" message dialog
     * see {@link #onNetStateChangeListener}
     */
    public void showNoNetConDialog() {
        String mesg = StringUtil.getString(R.string.no_net_connection_warning);
        // A dismissed or never-built dialog is replaced by a fresh one carrying the localized
        // warning text.
        if (noNetConnectionDialog == null || !noNetConnectionDialog.isShowing()) {
            // The back key only logs, so the warning stays until a CONNECTED broadcast or
            // onDestroy dismisses it.
            noNetConnectionDialog = new Dialog(this, R.style.lightbox_dialog) {
                @Override
                public void onBackPressed() {
                    JottaLog.e("NO NO!");
                }
            };
            noNetConnectionDialog.setContentView(R.layout.lightbox_dialog);
            TextView text = (TextView) noNetConnectionDialog.findViewById(R.id.dialogText);
            text.setText(mesg);
            Utility.showDialogSafe(noNetConnectionDialog);
        }
    }

    public void dismissNoNetDialog() {
        // The field is set to null after dismissing, so showNoNetConDialog never tests a stale
        // dialog. With no dialog the call does nothing.
        if (noNetConnectionDialog != null) {
            Utility.dismissDialogSafe(noNetConnectionDialog);
            noNetConnectionDialog = null;
        }
    }

}
