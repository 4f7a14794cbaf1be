/*
 * Screen that lets the user choose which data types to restore from a backup device, then starts
 * or cancels that restore. The device name comes from an intent extra or, failing that, from the
 * one saved in Configuration. refreshViewData, run on resume and on reconnect, either starts
 * loading task counts or sends the user home. RestoreCounterHolder is shared static state: the
 * list adapter shows it, and receivers registered on the application context update it and the
 * visible rows as the restore service reports progress. A click cancels a running restore, refuses
 * while a sync service runs, or asks for confirmation before starting RestoreService.
 */
package com.elnebex.android.client.restore;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.CancelRestoreTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class RestoreActivity extends SuperActivity implements View.OnClickListener  {

	private ListView listView;
	private RestoreViewAdapter restoreViewAdapter;
	private Button performSyncButton;
	/**
	 * Public so other code can reach it; set by cancelRestore and dismissed in onCancelTaskDone
	 * once the cancel task reports back.
	 */
	public ProgressDialog cancelDialog;
	/**
	 * Device whose backup is restored; if it or the Configuration copy is null, refreshViewData
	 * sends the user to MainActivity instead of loading tasks.
	 */
	public String __currentRestoreDeviceName = null;

	/**
	 * Request code that tags the system prompt for changing the default SMS app, started in
	 * setAppAsDefaultSMSApp.
	 */
	private static final int SET_ASS_DEFAULT_SMS_APP_REQCODE = 11;

	/**
	 * Opens the system prompt to make this app the default SMS app when another component
	 * broadcasts that it is needed.
	 */
	private final BroadcastReceiver __onShowChangeDefaultSMSapp = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("SHOW_CHANGE_DEFAULT_SMS_DIALOG")) {
				setAppAsDefaultSMSApp(true);
			}	
		}
	};

	/**
	 * Sent when a task row is checked or unchecked; enableSyncButton still keeps the button
	 * disabled until every task has loaded.
	 */
	private final BroadcastReceiver __onSyncTaskChecked = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RESTORE_TASK_CHECKED")) {
				if (RestoreCounterHolder.hasTasksIncluded()) {
					enableSyncButton();
				} else {
					disableSyncButton();
				}
			}	
		}
	};
	
	private final BroadcastReceiver __onFileDownloadedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT")) {
				// The extra carries a SyncType constant name; SyncType.valueOf throws
				// IllegalArgumentException for a name that matches no constant.
				String taskActionTypeName = intent.getExtras().getString("RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY");
				if(taskActionTypeName != null) {
					SyncType type = SyncType.valueOf(taskActionTypeName); 
					SyncTaskInfo syncTaskInfo = RestoreCounterHolder.getTaskOfTtype(type);
					// The holder's index is used as the child position in the list view, so holder
					// order must match adapter order.
					int syncTaskInfoIndex = RestoreCounterHolder.getIndexOfTtype(type);
					if(syncTaskInfo != null) {
						// The filesUploaded counter counts downloaded files here; the increment is
						// atomic because the counter is shared with the restore side.
						syncTaskInfo.filesUploaded.incrementAndGet();
						// Updates the visible row right away; notifyDataSetChanged then redraws
						// every row from the holder.
						updateRestoreLiveView(syncTaskInfoIndex, syncTaskInfo);
						restoreViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	
	private final BroadcastReceiver __onAllRestoreTasksLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_RESTORE_TASKS_LOADED")) {
				// The extra is either the marker meaning all tasks have loaded or the SyncType
				// name of one task that just finished loading.
				String taskActionType = intent.getExtras().getString("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY");
				if(taskActionType != null) {
					if(taskActionType.equals("ACTION_ALL_RESTORE_TASKS_LOADED_KEY")) {
						restoreViewAdapter.notifyDataSetChanged();
						hideIndeterminateProgressBar();			
					} else { // LIVE Update!
						SyncType type = SyncType.valueOf(taskActionType); 
						updateRestoreLiveView(RestoreCounterHolder.getIndexOfTtype(type), RestoreCounterHolder.getTaskOfTtype(type));
						restoreViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	private final BroadcastReceiver __onRestoreViewNeedsUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RESTORE_VIEW_NEEDS_UPDATE")) {
				// Clears all counts first, so the reload below starts only if the holder then
				// reports that not all tasks are loaded.
				RestoreCounterHolder.reset();
				reInitRestoreCounterHolderIfNotLoaded();
				restoreViewAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private final BroadcastReceiver __onRestoreServiceTimeoutRequestKillEventListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST")) {
				JottaLog.e("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST!!!!!!!!!!!!!!!!!!!!!!!!");
				// Handled like a user cancel; cancelRestore does nothing unless Configuration says
				// a restore is running.
				cancelRestore();
			}
		}
	};
	
	private final BroadcastReceiver __onRestoreDoneListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RESTORE_SYNC_DONE")) {
				hideIndeterminateProgressBar();
				setButtonToRestoreMode();
				showSyncDoneDialog();
			}
		}
	};
	
	@Override
	protected void _onReConnected() {
		// Reloads view state the same way onResume does.
		refreshViewData();
	}

	@Override
	protected void _onDisconnected() {
		// Without a connection the restore cannot go on, so it is cancelled; cancelRestore ignores
		// the call when nothing is running.
		cancelRestore();
	}
	
	@Override 
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent with a device-name extra replaces the name in the field, in Configuration
		// and in the title; an intent without it leaves all three unchanged.
		if(intent.getExtras() != null && intent.getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
			String cRDName = intent.getExtras().getString("com.jotta.client.DEVICE_NAME");
			JottaLog.e("cRDName:"+cRDName);
			__currentRestoreDeviceName = cRDName;
			Configuration.setCurrentRestoreDeviceName(cRDName);
			setTitle(StringUtil.getString(R.string.restore_button_message) + " - " + cRDName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only when loginIfNeeded returns false; otherwise the layout, receivers and
		// adapter are not created here.
		if(!Utility.loginIfNeeded(this)) {
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
				__currentRestoreDeviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
			} else {
				// Reopened without a device (home screen, notification): the device of the last restore
				__currentRestoreDeviceName = Configuration.getCurrentRestoreDeviceName();
			}
			// Also stores the current restore device name in Configuration.
			Configuration.setCurrentRestoreDeviceName(__currentRestoreDeviceName);
			setContentView(R.layout.restore_view);

			performSyncButton = (Button)findViewById(R.id.perform_restore_button);
			performSyncButton.setOnClickListener(this);
			// Receivers are registered on the application context and require the app's broadcast
			// permission from senders. They are removed in unRegisterAllReceivers. Because all
			// registrations share one try block, a failure in one skips the ones after it.
			try {
				MyApplicationAbstract.getAppContext().registerReceiver(__onAllRestoreTasksLoaded, new IntentFilter("ACTION_RESTORE_TASKS_LOADED"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
				MyApplicationAbstract.getAppContext().registerReceiver(__onSyncTaskChecked, new IntentFilter("RESTORE_TASK_CHECKED"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
				MyApplicationAbstract.getAppContext().registerReceiver(__onShowChangeDefaultSMSapp, new IntentFilter("SHOW_CHANGE_DEFAULT_SMS_DIALOG"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
				MyApplicationAbstract.getAppContext().registerReceiver(__onFileDownloadedListener, new IntentFilter("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
				MyApplicationAbstract.getAppContext().registerReceiver(__onRestoreServiceTimeoutRequestKillEventListener, new IntentFilter("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
				MyApplicationAbstract.getAppContext().registerReceiver(__onRestoreDoneListener, new IntentFilter("RESTORE_SYNC_DONE"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
				MyApplicationAbstract.getAppContext().registerReceiver(__onRestoreViewNeedsUpdate, new IntentFilter("RESTORE_VIEW_NEEDS_UPDATE"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null); 
			} catch(Exception e) {
				JottaLog.ex(e);
			}
			listView = (ListView)findViewById(R.id.restore_option_row);
			// The adapter reads RestoreCounterHolder, which refreshViewData fills during onResume.
			restoreViewAdapter = new RestoreViewAdapter(this);
			listView.setAdapter(restoreViewAdapter);
			
			ActionBar ab = getSupportActionBar();
			if(ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
			}
			// Title reads as the restore label, a dash, then the device name, e.g. "<restore
			// label> - Phone".
			setTitle(StringUtil.getString(R.string.restore_button_message) + " - " + __currentRestoreDeviceName);
		}
	}
	
	@Override
	protected void onStart() {
		JottaLog.e("onStart!");
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		JottaLog.e("onPause!");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		JottaLog.e("onStop!");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		JottaLog.e("onDestroy!");
		// Clears the shared static holder so the next opening, possibly for another device, loads
		// its tasks from scratch.
		RestoreCounterHolder.reset();
		unRegisterAllReceivers();
		super.onDestroy();
	}

	@Override
	public void unRegisterAllReceivers() {
		super.unRegisterAllReceivers();
		// All calls share one try block, so an exception from one unregister, such as for a
		// receiver that was never registered, skips the rest.
		try {
			MyApplicationAbstract.getAppContext().unregisterReceiver(__onAllRestoreTasksLoaded);
			MyApplicationAbstract.getAppContext().unregisterReceiver(__onFileDownloadedListener);
			MyApplicationAbstract.getAppContext().unregisterReceiver(__onSyncTaskChecked);
			MyApplicationAbstract.getAppContext().unregisterReceiver(__onRestoreViewNeedsUpdate);
			MyApplicationAbstract.getAppContext().unregisterReceiver(__onShowChangeDefaultSMSapp);
			MyApplicationAbstract.getAppContext().unregisterReceiver(__onRestoreDoneListener);
			MyApplicationAbstract.getAppContext().unregisterReceiver(__onRestoreServiceTimeoutRequestKillEventListener);
		} catch(Exception e) {
			JottaLog.ex(e);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(!Utility.loginIfNeeded(this)) {
			JottaLog.e("onRestart!");
		}
	}
	
	@Override
	public void onResume() {
		JottaLog.e("onResume!");
		super.onResume();
		// Analytics and the data refresh run only when loginIfNeeded returns false.
		if(!Utility.loginIfNeeded(this)) {
			Analytics.registerScreenView(R.string.analytics_screen_restore);
			refreshViewData();
		}
	}
    
    private void refreshViewData() {
		JottaLog.e("refreshViewData!");
		if(Configuration.getCurrentRestoreDeviceName() != null && __currentRestoreDeviceName != null) {
			// During a restore the button reads Cancel. Otherwise it reads Restore and is greyed
			// out while no task is included.
			if(Configuration.isSyncing()) {
				setButtonToCancelMode();
			} else {
				setButtonToRestoreMode();
				if(!RestoreCounterHolder.hasTasksIncluded()) {
					disableSyncButton();
				}
			}
			// Loads counts on the first visit, or reloads after a reset when the holder reports a
			// device change. The spinner is hidden again when the all-loaded broadcast arrives.
			if(!RestoreCounterHolder.allTasksLoaded()) {
				showIndeterminateProgressBar();
				RestoreCounterHolder.initSyncCounter();			
			} else if(RestoreCounterHolder.deviceNameHasChangedNeedsRefresh()) {
				showIndeterminateProgressBar();
				RestoreCounterHolder.reset();
				RestoreCounterHolder.initSyncCounter();			
			}
		} else {
			// We have no current restore deviceName, send user home to MainActivity
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and removes activities
			// above it; finish removes this screen as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
    }
    
	@Override
	public void onClick(View view) {
		// Three cases: a running restore is cancelled, a running sync service blocks the restore
		// with a notice, and otherwise a confirmation dialog is shown.
		if(Configuration.isSyncing()) {
			cancelRestore();
		} else if(SyncronizeService2.isServiceRunning()) {
			final AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
			alertDialog.setTitle(StringUtil.getString(R.string.cant_restore_while_syncing_title));
			alertDialog.setMessage(StringUtil.getString(R.string.cant_restore_while_syncing_text));
			alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.cancel();
				}
			});
			alertDialog.setCancelable(true);
			Utility.showDialogSafe(alertDialog);	
		} else {
			final AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
			alertDialog.setTitle(SyncAction.RESTORE.toString());
			// A different message is used when CONTACTS is in the application's filtered restore
			// types.
			if(MyApplicationAbstract.filteredRestoreSyncTypes.contains(SyncType.CONTACTS)) {
				alertDialog.setMessage(StringUtil.getString(R.string.restore_message_no_contacts));
			} else {
				alertDialog.setMessage(StringUtil.getString(R.string.restore_message));
			}
			// Only the OK button of the confirmation dialog starts the restore; cancelling just
			// closes the dialog.
			alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startRestore();
				}
			});
			alertDialog.setButton2(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.cancel();
				}
			});				
			alertDialog.setCancelable(true);
			Utility.showDialogSafe(alertDialog);
		}
	}

	/**
	 * Perform the restore task
	 */
	public void startRestore() {
		// The list is disabled so the selection cannot change during the restore. The service
		// receives the device name and the included types as one comma-separated string from
		// RestoreCounterHolder.
		if (!Configuration.isSyncing() && !Configuration.isSyncing()) {
			listView.setEnabled(false);			
			showIndeterminateProgressBar();
			setButtonToCancelMode();
			Intent intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreService.class);			
			intent.putExtra("com.jotta.client.DEVICE_NAME", __currentRestoreDeviceName);
			intent.putExtra("SYNCTYPES_TO_RESTORE_LIST", RestoreCounterHolder.getIncludedTasksAsCommaSepList());
			startService(intent);
		}
	}

	/**
	 * Static form for callers without this activity: it shows no dialog and passes null to the
	 * cancel task instead of an activity.
	 */
	public static void cancelOnGoingRestore() {
		if(Configuration.isSyncing()) {
			// Three separate signals stop the restore: the cancel flag in Configuration, an
			// ACTION_CANCEL_RESTORE broadcast, and CancelRestoreTask run on the shared thread
			// pool.
			Configuration.setCancelRestore(true);
			MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("ACTION_CANCEL_RESTORE"));
			CancelRestoreTask cancelTask = new CancelRestoreTask(null);
			cancelTask.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		}
	}
	
	private void cancelRestore() {
		if(Configuration.isSyncing()) {
			// The button is disabled first, so a second click cannot start another cancel while
			// this one runs.
			disableSyncButton();
			Configuration.setCancelRestore(true);
			hideIndeterminateProgressBar();
			try {
				// A failure to show the progress dialog is only logged; the cancel broadcast and
				// task still go ahead.
				cancelDialog = Utility.getCanelSyncProgressBar(this);
				Utility.showDialogSafe(cancelDialog);				
			} catch(WindowManager.BadTokenException e) {
				JottaLog.ex(e);
			} catch(Exception e) {
				JottaLog.ex(e);
			}
			MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("ACTION_CANCEL_RESTORE"));
			// Unlike cancelOnGoingRestore, this passes the activity to the task.
			CancelRestoreTask cancelTask = new CancelRestoreTask(this);
			cancelTask.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		}
	}
	
	/**
	 * Ends a cancel: it restores the button, dismisses the cancel dialog and closes the screen, so
	 * the user leaves the restore view.
	 */
	public void onCancelTaskDone() {
		hideIndeterminateProgressBar();
		setButtonToRestoreMode();
		enableSyncButton();
		Utility.dismissDialogSafe(cancelDialog);
		finish();
	}
	
	/**
	 * Dialog telling the user that the restore is done
	 */
	private void showSyncDoneDialog() {
		// The dialog cannot be cancelled, so the user must press OK. That clears the show-done
		// flag and opens MainActivity.
		final AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
		alertDialog.setTitle(StringUtil.getString(R.string.app_name));
		alertDialog.setMessage(StringUtil.getString(R.string.restore_done_message));
		alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Configuration.setShowSyncDoneAlertNext(false);
				startHomeActivity();
			}
		});
		alertDialog.setCancelable(false);
		Utility.showDialogSafe(alertDialog);
	}

	private void startHomeActivity() {
		// No flags are set and this activity is not finished here, so MainActivity opens on top of
		// it.
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
	}
	
	private void disableSyncButton() {
		performSyncButton.setEnabled(false);			
		performSyncButton.setBackgroundResource(com.elnebex.android.client.R.drawable.selector_grey_button);
	}

	private void enableSyncButton() {
		// Enabling is ignored until every task has loaded, so an early checkbox broadcast cannot
		// enable a half-filled list.
		if (isFinishedLoadingTaskList()) {
			performSyncButton.setEnabled(true);						
			performSyncButton.setBackgroundResource(com.elnebex.android.client.R.drawable.selector_green_button);
		}
	}

	private boolean isFinishedLoadingTaskList() {
		return RestoreCounterHolder.allTasksLoaded();
	}

	private void setButtonToRestoreMode() {
		performSyncButton.setText(StringUtil.getString(R.string.restore_items));
	}
	
	private void setButtonToCancelMode() {
		performSyncButton.setText(StringUtil.getString(R.string.cancel_button));
	}
	
	private void showIndeterminateProgressBar() {
		// Sets the progress value to PROGRESS_END, then shows the indeterminate spinner in the
		// action bar.
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
	}

	private void hideIndeterminateProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

	public void showRestoreInProgressDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(RestoreActivity.this).create();
		alertDialog.setTitle(StringUtil.getString(R.string.restore_ongoing_title));
		alertDialog.setMessage(StringUtil.getString(R.string.restore_ongoing_text));
		alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertDialog.setCancelable(true);
		Utility.showDialogSafe(alertDialog);	
	}

	/**
	 * Shows a dialog while a restore is running; otherwise returns to the device list.
	 */
	@Override
	public void onBackPressed() {
		// While a restore runs, Back only shows a notice and the screen stays. Otherwise Back
		// returns to the device list, clearing activities above it.
		boolean isSyncing = Configuration.isSyncing();
		if(isSyncing) {
			showRestoreInProgressDialog();
		} else if(Configuration.isSyncing()) {
			finish();
		} else {
			Intent intent = new Intent(this, RestoreDeviceListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean setAppAsDefaultSMSApp(boolean enable) {
		boolean result = false;

		// Acts only when enabling and the app is not already the default. The current default
		// package is saved in Configuration.defaultSMSApp before the prompt. A true result means
		// only that the prompt was launched.
		if (enable && !MyApplicationAbstract.isDefaultSMSApp()) {
			Configuration.defaultSMSApp = Telephony.Sms.getDefaultSmsPackage(MyApplicationAbstract.getAppContext());
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, MyApplicationAbstract.getAppContext().getPackageName());
			startActivityForResult(intent, SET_ASS_DEFAULT_SMS_APP_REQCODE);
			result = true;
		}

		return result;
	}

	private void updateRestoreLiveView(int index, SyncTaskInfo syncTaskInfo) {
		// getChildAt counts only the child views now laid out, so a row that is not laid out
		// yields null and is skipped; the adapter refresh that follows redraws it.
		View view = listView.getChildAt(index);

		if (view != null) {
			RestoreRowLiveStatus rowLiveStatus = (RestoreRowLiveStatus) view.findViewById(R.id.restore_row_live_status_widget);
			if (rowLiveStatus != null) {
				rowLiveStatus.updateRow(syncTaskInfo);
			}
		}
	}
	
	private void reInitRestoreCounterHolderIfNotLoaded() {
		// Avoids restarting a load that has already finished.
		if(!RestoreCounterHolder.allTasksLoaded()) {
			RestoreCounterHolder.initSyncCounter();
		}
	}
}
