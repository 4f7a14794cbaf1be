/*
 * Base class for screens that must react to network loss and auth errors. onCreate registers two
 * receivers on the application context, guarded by the app broadcast permission; they stay
 * registered until unRegisterAllReceivers is called, since onDestroy only closes the no-network
 * dialog. onDisconnected shows a blocking no-network dialog and onReConnected removes it, each
 * then calling the subclass hook. Static helpers open the upgrade page with an auth token and show
 * the out-of-storage dialog that leads there.
 */
package com.elnebex.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.OnNetStateChangeReceiver;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.RequestAuthTokenTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public abstract class SuperActivity extends AppCompatActivity {

	private Dialog noNetConnectionDialog;
	
	private final BroadcastReceiver onNetStateChangeListener = new OnNetStateChangeReceiver(this);

	public final BroadcastReceiver onAuthErrorKillMeSignalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("AUTH_ERROR_KILL_ACTIVITY")) {
				// The auth-error signal logs the user out from this activity.
				Utility.logOut(SuperActivity.this, true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JottaLog.d("onCreate()");
		super.onCreate(savedInstanceState);
		MyApplicationAbstract.getAppContext().registerReceiver(onNetStateChangeListener, new IntentFilter("NETWORK_CONNECTION_CHANGE_EVENT"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
		MyApplicationAbstract.getAppContext().registerReceiver(onAuthErrorKillMeSignalReceiver, new IntentFilter("AUTH_ERROR_KILL_ACTIVITY"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		dismissNoNetDialog();
		super.onDestroy();
	}

	public void unRegisterAllReceivers() {
		try {
			// unregisterReceiver throws for a receiver that isn't registered, so a second call is
			// logged here; if the first unregister throws, the second is skipped.
			MyApplicationAbstract.getAppContext().unregisterReceiver(onNetStateChangeListener);
			MyApplicationAbstract.getAppContext().unregisterReceiver(onAuthErrorKillMeSignalReceiver);
		} catch (Exception e) {
			JottaLog.ex(e);
		}
	}

	public void onReConnected() {
		dismissNoNetDialog();
		_onReConnected();
	}

	public void onDisconnected() {
		showNoNetConDialog();
		_onDisconnected();
	}
	
	protected abstract void _onReConnected();

	protected abstract void _onDisconnected();

	public static void requestAuthTokenAndOpenUpgradeWebPage(final Context activity) {
		RequestAuthTokenTask requestAuthTokenTask = new RequestAuthTokenTask() {
			@Override
			public void onResultReady(String result) {
				String secureUpgradeLink = SettingManager.getInstance().getUpgradeLink();
				// Builds upgradeLink?username=...&token=..., with both values percent-encoded:
				// username "a b" becomes "a%20b".
				String upgradeLink = secureUpgradeLink + "?username=" + Uri.encode(SettingManager.getInstance().getUsername()) + "&token=" + Uri.encode(result);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(upgradeLink));
				activity.startActivity(i);
			}

			@Override
			public void onFail(Exception e) {
				JottaLog.ex(e);
				// Without a token the plain upgrade page still opens, so the user can sign in
				// there.
				String secureUpgradeLink = SettingManager.getInstance().getUpgradeLink();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(secureUpgradeLink));
				activity.startActivity(i);
			}
		};

		requestAuthTokenTask.execute();
	}

	public static void showNoMoreSpaceDialog(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(StringUtil.getString(R.string.account_insufficient_storage_title))
				.setMessage(StringUtil.getString(R.string.account_insufficient_storage_text)).setCancelable(false).setPositiveButton(StringUtil.getString(R.string.max_devices_upgrade), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestAuthTokenAndOpenUpgradeWebPage(context);
					}
				}).setNegativeButton(StringUtil.getString(R.string.alert_close_button), null);
		dialog.show();
	}
	
	public void showNoNetConDialog() {
		final String mesg =  StringUtil.getString(R.string.no_net_connection_warning);
		// A new dialog is built only when none is showing, so repeated disconnect events don't
		// stack dialogs.
		if(noNetConnectionDialog == null || !noNetConnectionDialog.isShowing()) {
			noNetConnectionDialog = new Dialog(this, R.style.lightbox_dialog) {
				@Override
				public void onBackPressed() {
					JottaLog.e("NO NO!");
				}
			};
			noNetConnectionDialog.setContentView(R.layout.lightbox_dialog);
	
			TextView dialogText = ((TextView) noNetConnectionDialog.findViewById(R.id.dialogText));
			dialogText.setText(mesg);
			Utility.showDialogSafe(noNetConnectionDialog);
		}
	}
	
	
	public void dismissNoNetDialog() {
		if(noNetConnectionDialog != null){
			Utility.dismissDialogSafe(noNetConnectionDialog);
			// Cleared so the next disconnect builds a fresh dialog rather than reusing a dismissed
			// one.
			noNetConnectionDialog = null;
		}
	}

}
