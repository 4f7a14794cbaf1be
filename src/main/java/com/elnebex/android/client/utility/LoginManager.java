/*
 * Handles sign-in once credentials are known. progress saves the credentials, fetches the
 * account's site links through GetUserPreferencesTask and stores them, then finalizeLogin opens
 * the main screen or a given origin activity. newUserAlertDialog covers switching away from a
 * saved username: after confirmation it signals running services to stop, waits two seconds and
 * calls resetAndProgress, which wipes local data and settings before handing over to progress.
 * Shared state lives in SettingManager, DataAccess and the preference manager; this class holds
 * only the kill-signal receiver.
 */
package com.elnebex.android.client.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.GetUserPreferencesTask;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.WebSiteLinks;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.numberslogin.NumberLoginActivity;
import com.elnebex.android.client.setting.SettingManager;

public class LoginManager {
	/**
	 * Single shared receiver handed to triggerKillAllOngoingServices; on the matching action it
	 * unregisters itself from the application context before notifying NetworkStateReceiver, so
	 * one registration handles one signal and other actions are ignored.
	 */
	private static final BroadcastReceiver onWaitForKilledSignalReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("SYNC_KILLED_SIGNAL")) {
				JottaLog.ee("SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL");
				MyApplicationAbstract.getAppContext().unregisterReceiver(this);
				NetworkStateReceiver.onKilledRecived();
			}
		}
	};

	public static Intent getLoginIntent() {
		Context ctx = MyApplicationAbstract.getAppContext();
		return new Intent(ctx, NumberLoginActivity.class);
	}

	/**
	 * Plain login: finalizeLogin opens MainActivity and no upload list is passed on.
	 */
	public static void progress(final Context context, final String username, final String password,
			final Dialog loginProgressBar) {
		progress(context, username, password, loginProgressBar, false, null, null);
	}

	/**
	 * Credentials and the last-user marker are saved before the preferences request, so they stay
	 * saved even if the request fails. On failure no navigation happens: the progress dialog is
	 * dismissed and the user is asked to try again.
	 */
	public static void progress(final Context context,
			final String username, final String password, final Dialog loginProgressBar, //
			final boolean returnToOriginActivityAfterLogin, Class originActivityClass, String urlList) {
		// resetAndProgress relies on this write to replace the empty username and password it
		// stores just before calling here.
		SettingManager.getInstance().setUserInfo(username, password, true);
		SettingManager.getInstance().updateLastUserLoggedIn();
		Crashlytics.setUserName(username);
		new GetUserPreferencesTask(username, password) {
			@Override
			public void onResultReady(WebSiteLinks webSiteLinks) {
				JottaLog.ee("onResultReady---------------WebSiteLinks:--->" + webSiteLinks);

				// All six links are stored before finalizeLogin runs, so the activity it opens
				// already finds them in SettingManager.
				SettingManager.getInstance().setSupportLink(webSiteLinks.supportLink);
				SettingManager.getInstance().setHomePageLink(webSiteLinks.homePageLink);
				SettingManager.getInstance().setUpgradeLink(webSiteLinks.upgradeLink);
				SettingManager.getInstance().setForumLink(webSiteLinks.forumLink);
				SettingManager.getInstance().setFacebookLink(webSiteLinks.facebookLink);
				SettingManager.getInstance().setFaqLink(webSiteLinks.faqLink);
				finalizeLogin(context, loginProgressBar, returnToOriginActivityAfterLogin, originActivityClass,
						urlList);
			}

			@Override
			public void onFail(Exception ex) {
				JottaLog.ex(ex);
				if (loginProgressBar != null) {
					Utility.dismissDialogSafe(loginProgressBar);
				}
				Utility.showDialogSafe(Utility.getAlertDialog(context, StringUtil.getString(R.string.phone_error_try_again)).create());
			}
		}.execute();

	}

	// If returnToOriginActivityAfterLogin is set, the origin activity is reopened instead of the main screen
	public static void finalizeLogin(final Context context, final Dialog loginProgressBar,
			final boolean returnToOriginActivityAfterLogin, Class originActivityClass, String urlList) {
		if (returnToOriginActivityAfterLogin) {
			// The Intent(Context, Class) constructor needs a non-null originActivityClass here;
			// urlList is passed under TEMP_UPLOAD_FILE_LIST even when null.
			Intent intent = new Intent(context, originActivityClass);
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are removed instead of a second copy being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TEMP_UPLOAD_FILE_LIST", urlList);
			context.startActivity(intent);
			// Only an Activity context is finished, which takes the login screen off the back
			// stack; other contexts stay as they are.
			if (context instanceof Activity) {
				Activity act = (Activity) context;
				if (loginProgressBar != null) {
					Utility.dismissDialogSafe(loginProgressBar);
				}
				act.finish();
			}
		} else {
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

			if (context instanceof Activity) {
				Activity act = (Activity) context;
				if (loginProgressBar != null) {
					Utility.dismissDialogSafe(loginProgressBar);
				}
				act.finish();
			}
		}
		// Covers non-Activity contexts, where the branches above dismiss nothing.
		if (loginProgressBar != null) {
			Utility.dismissDialogSafe(loginProgressBar);
		}
	}

	public static void newUserAlertDialog(final Context context, String usernameLoggedInSaved, final String username,
			final String password,
			final boolean returnToOriginActivityAfterLogin, Class originActivityClass, String urlList) {
		// Because the dialog is not cancelable, back presses and outside taps cannot close it; it
		// ends only through forward or cancel, and cancel just closes it with nothing reset.
		Dialog alertDialog = new AlertDialog.Builder(context, R.style.JottaAlertDialog) //
				.setTitle(StringUtil.getString(R.string.login_newuser_title)) //
				.setMessage(String.format(StringUtil.getString(R.string.login_newuser_message), usernameLoggedInSaved)) //
				.setPositiveButton(R.string.login_btnforward, new DialogInterface.OnClickListener() { //
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { //
						NetworkStateReceiver.triggerKillAllOngoingServices(onWaitForKilledSignalReciver, true);
						final Dialog loginProgressBar = Utility.getLoginProgressBar(context);
						Utility.showDialogSafe(loginProgressBar);

						// Give the running services time to stop before resetting
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								resetAndProgress(context, username, password, loginProgressBar,
										returnToOriginActivityAfterLogin, originActivityClass, urlList);
							}
						}, 2000);

					}
				}) //
				.setNegativeButton(R.string.cancel_button, null) //
				.setCancelable(false) //
				.create();
		Utility.showDialogSafe(alertDialog);
	}

	public static void resetAndProgress(final Context context, final String username, final String password,
			final Dialog loginProgressBar,
			final boolean returnToOriginActivityAfterLogin, Class originActivityClass, String urlList) {

		// Erases the previous user's state: auto-backup types, all database tables, account
		// settings and paths, and marks the next start as a first startup with the device not yet
		// set up.
		JottaBackupPreferenceManager.disableAllAutoStoreTypes();
		DataAccess.getInstance().clearAllTables();
		SettingManager.getInstance().setDeviceName(null);
		SettingManager.getInstance().setUsername("");
		SettingManager.getInstance().setPassword("");
		SettingManager.getInstance().setCID(null);
		SettingManager.getInstance().setSID(null);
		SettingManager.getInstance().setLatestBrowsePath("");
		SettingManager.getInstance().setCurrentDeviceInited(false);
		SettingManager.getInstance().setFirstStartup(true);
		SettingManager.getInstance().setHasShownNo3GSyncDialog(false);
		// Must come last: progress stores the new credentials, and running it before the resets
		// would let the empty username and password above overwrite them.
		progress(context, username, password, loginProgressBar, returnToOriginActivityAfterLogin, originActivityClass,
				urlList);
	}

}
