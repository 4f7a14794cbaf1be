/*
 * Shows the backup tasks of one device in a list and first makes sure a server device exists for
 * this phone. createOrAttachExistingDevice takes a device name from the intent extra or the stored
 * settings and passes it to createOrUpdateDevice. If there is no name, it fetches the device list
 * and lets onDevicesFound choose between auto-creating a device and asking the user. A created or
 * updated device goes on to makeOrUpdateMountPoints and then getNumberOfFiles, which starts the
 * counting in SyncCounterHolder. Broadcast receivers on the application context then repaint rows
 * from the static SyncCounterHolder state. SettingManager's device name and current-device-inited
 * flag are the state shared between these steps and the lifecycle methods.
 */
package com.elnebex.android.client.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.communicate.httptask.BetterCreateUpdateDeviceTask;
import com.elnebex.android.client.communicate.httptask.BetterGetDevicesTask;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.communicate.httptask.MakeAllMountPointsTask;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.ServerException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.widget.SyncRowLiveStatus;

import java.util.List;

/**
 * Shows the backup/sync tasks of the current device and makes sure a device exists
 * (created, updated or taken over) before the tasks are counted.
 */
public class SyncronizeActivity extends SuperActivity {
    /**
     * Created in onCreate only when no login is needed, in the same branch that registers the
     * receivers. The receivers dereference it, so they never run before it is set.
     */
    private SyncronizeViewAdapter syncronizeViewAdapter;
    /**
     * Found again in onResume. updateSyncRowLiveView reaches row views through it by child index.
     */
    private ListView listView;
    /**
     * The extra holds either the all-loaded marker, which refreshes the whole list, or the name of
     * one SyncType whose row alone is repainted.
     */
    private final BroadcastReceiver onAllSyncTasksLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SYNCRONIZE_TASKS_LOADED")) {
                String taskActionType = intent.getExtras().getString("ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY");
                if (taskActionType != null) {
                    if (taskActionType.equals("ACTION_ALL_TASKS_LOADED_KEY")) {
                        syncronizeViewAdapter.notifyDataSetChanged();
                        hideIndeterminateProgressBar();
                    } else {
                        // valueOf throws IllegalArgumentException for any string that is not a
                        // SyncType constant name, so senders must put exactly the enum name here.
                        SyncType type = SyncType.valueOf(taskActionType);
                        updateSyncRowLiveView(SyncCounterHolder.getIndexOfTtype(type), SyncCounterHolder.getTaskOfTtype(type));
                    }
                }
            }
        }
    };
    /**
     * Per-file progress events, repainted only for types whose auto-store setting is on. Events
     * for a type with auto-store off are dropped.
     */
    private final BroadcastReceiver onSyncronizeServiceEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JottaLog.ee("onSyncronizeServiceEvent  intent>>>>>>>>" + intent);
            if (intent.getAction().equals("ACTION_SYNCRONIZE_FILE_EVENT")) {
                String taskActionType = intent.getExtras().getString("ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY");
                if (taskActionType != null) {
                    SyncType type = SyncType.valueOf(taskActionType);
                    if (JottaBackupPreferenceManager.isAutoStore(type)) {
                        SyncTaskInfo syncTaskInfo = SyncCounterHolder.getTaskOfTtype(type);
                        int syncTaskInfoIndex = SyncCounterHolder.getIndexOfTtype(type);
                        // updateSyncRowLiveView reads syncTaskInfo.filesUploaded in its first
                        // line, so a type with no task in the holder must stop here.
                        if (syncTaskInfo != null) {
                            updateSyncRowLiveView(syncTaskInfoIndex, syncTaskInfo);
                        }
                    }
                }
            }
        }
    };
    /**
     * Sends the user to MainActivity with the extra that asks it to show the no-space dialog.
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity, and finish
     * closes this screen as well.
     */
    public final BroadcastReceiver onNoMoreSpaceKillMeSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("NO_MORE_SPACE_KILL_ACTIVITY")) {
                Intent fileBrowserIntent = new Intent(SyncronizeActivity.this, MainActivity.class);
                fileBrowserIntent.putExtra("SHOW_NO_MORE_SPACE_DIALOG", "SHOW_NO_MORE_SPACE_DIALOG");
                fileBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(fileBrowserIntent);
                finish();
            }
        }
    };
    /**
     * Reset comes before getNumberOfFiles because that method only starts counting while
     * SyncCounterHolder.allTasksLoaded() is false. The counts are then rebuilt from scratch.
     */
    private final BroadcastReceiver onTaskCheckedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SYNCRONIZE_VIEW_NEED_UPDATE")) {
                SyncCounterHolder.reset();
                getNumberOfFiles();
                syncronizeViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The start and done broadcasts of the sync run map onto the show and hide progress calls.
     */
    private final BroadcastReceiver onSyncronizeStartListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SYNCRONIZE_SYNC_START")) {
                showIndeterminateProgressBar();
            }
        }
    };
    private final BroadcastReceiver onSyncronizeDoneListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SYNCRONIZE_SYNC_DONE")) {
                JottaLog.w("We are done! damn it!");
                hideIndeterminateProgressBar();
            }
        }
    };

    @Override
    protected void _onReConnected() {
    }

    @Override
    protected void _onDisconnected() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The code treats a true result from loginIfNeeded as the login case and does the screen's
        // work only on false. Here the false case just logs.
        if (!Utility.loginIfNeeded(this)) {
            JottaLog.e("onStart!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JottaLog.e("onCreate!");
        super.onCreate(savedInstanceState);
        // All view setup and receiver registration happen only on the non-login path. A later
        // onDestroy still calls unRegisterAllReceivers, whose catch absorbs the unregistering of
        // receivers that were never registered.
        if (!Utility.loginIfNeeded(this)) {
            setContentView(R.layout.sync_view);
            listView = (ListView) findViewById(R.id.presync_options_list);
            String device = SettingManager.getInstance().getDeviceName();
            // The list stays hidden until a device name exists. createOrUpdateDevice makes it
            // visible once the device is created.
            if (device == null) {
                listView.setVisibility(View.GONE);
            }
            ActionBar ab = getSupportActionBar();
            ab.show();
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            // An explicit device name in the intent, as from a takeover, is shown in the title and
            // takes priority over the stored name.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
                String deviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
                setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
            } else {
                setTitle(StringUtil.getString(R.string.backup_button_message));
            }
            syncronizeViewAdapter = new SyncronizeViewAdapter(SyncronizeActivity.this);
            listView.setAdapter(syncronizeViewAdapter);
            // Starts asynchronous server work whose callbacks use listView and the adapter, so
            // both are assigned above it.
            createOrAttachExistingDevice();
            try {
                // The receivers are registered on the application context with the app broadcast
                // permission, so only senders holding that permission reach them. The application
                // context keeps them alive past this activity until unRegisterAllReceivers runs.
                // If one registration throws, the rest of the block is skipped and the error is
                // only logged.
                MyApplicationAbstract.getAppContext().registerReceiver(onAllSyncTasksLoaded, new IntentFilter("ACTION_SYNCRONIZE_TASKS_LOADED"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
                MyApplicationAbstract.getAppContext().registerReceiver(onTaskCheckedListener, new IntentFilter("SYNCRONIZE_VIEW_NEED_UPDATE"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
                MyApplicationAbstract.getAppContext().registerReceiver(onSyncronizeServiceEvent, new IntentFilter("ACTION_SYNCRONIZE_FILE_EVENT"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
                MyApplicationAbstract.getAppContext().registerReceiver(onSyncronizeStartListener, new IntentFilter("SYNCRONIZE_SYNC_START"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
                MyApplicationAbstract.getAppContext().registerReceiver(onSyncronizeDoneListener, new IntentFilter("SYNCRONIZE_SYNC_DONE"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
                MyApplicationAbstract.getAppContext().registerReceiver(onNoMoreSpaceKillMeSignalReceiver, new IntentFilter("NO_MORE_SPACE_KILL_ACTIVITY"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
            } catch (Exception e) {
                JottaLog.ex(e);
            }
        }
    }

    /**
     * Counts only when a device name is set (StringUtil.isEmpty rejects null and empty) and the
     * holder does not report all tasks as loaded. For example, with a stored name and
     * allTasksLoaded() false, initSyncCounter runs; with no name, nothing happens.
     */
    private void getNumberOfFiles() {
        if (!StringUtil.isEmpty(SettingManager.getInstance().getDeviceName()) && !SyncCounterHolder.allTasksLoaded()) {
            SyncCounterHolder.initSyncCounter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_autosync);
        JottaLog.e("onResume!");
        if (!Utility.loginIfNeeded(this)) {
            // Counting waits for the device and its mount points; until then makeOrUpdateMountPoints
            // starts it.
            if (SettingManager.getInstance().isCurrentDeviceInited())
                getNumberOfFiles();
            // The progress indicator follows whether SyncronizeService2 is running at each resume,
            // not only the start and done broadcasts, which may have been sent while this screen
            // was paused.
            if (SyncronizeService2.isServiceRunning()) {
                showIndeterminateProgressBar();
            } else {
                hideIndeterminateProgressBar();
            }
            // A non-null adapter means onCreate took the non-login path, so the task list exists
            // to be refreshed.
            if (syncronizeViewAdapter != null)
                SyncCounterHolder.refreshAllTasks();
            // List visibility is re-checked because a device may have been created or taken over
            // while this screen was paused.
            listView = (ListView) findViewById(R.id.presync_options_list);
            if (listView != null) {
                String device = SettingManager.getInstance().getDeviceName();
                if (device == null) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            }

            // The same naming rule as onCreate applies, except that the stored device name is also
            // used in the title when the intent has none.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
                String deviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
                setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
            } else {
                String deviceName = SettingManager.getInstance().getDeviceName();
                if (deviceName == null) {
                    setTitle(StringUtil.getString(R.string.backup_button_message));
                } else {
                    setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
                }
            }
        }
    }

    @Override
    public void unRegisterAllReceivers() {
        super.unRegisterAllReceivers();
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(onAllSyncTasksLoaded);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onTaskCheckedListener);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onSyncronizeServiceEvent);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onSyncronizeStartListener);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onSyncronizeDoneListener);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onNoMoreSpaceKillMeSignalReceiver);
        } catch (Exception e) {
            JottaLog.ex(e);
        }

    }

    @Override
    protected void onPause() {
        JottaLog.e("onPause!");
        super.onPause();
        // Called from onPause, onStop and onDestroy, so one full shutdown closes the static
        // database up to three times.
        LocalFilesCountTask.closeStaticDB();
    }

    @Override
    protected void onStop() {
        JottaLog.e("onStop!");
        super.onStop();
        LocalFilesCountTask.closeStaticDB();
    }

    @Override
    protected void onDestroy() {
        JottaLog.e("onDestroy!");
        super.onDestroy();
        // Runs after super.onDestroy, so the receivers stay registered until the very end of the
        // lifecycle.
        unRegisterAllReceivers();
        LocalFilesCountTask.closeStaticDB();
    }

    @Override
    protected void onRestart() {
        // The counters are cleared before super.onRestart. Android then calls onStart and
        // onResume, where getNumberOfFiles sees the cleared state and counts again.
        SyncCounterHolder.reset();
        super.onRestart();
        JottaLog.e("onRestart!");
        if (!Utility.loginIfNeeded(this)) {

        }
    }

    /**
     * index is the task's position from SyncCounterHolder. getChildAt returns null when there is
     * no child at that index, and then only the full notifyDataSetChanged below repaints the data.
     */
    private void updateSyncRowLiveView(int index, SyncTaskInfo syncTaskInfo) {
        JottaLog.ee(">>>>>>>>>>>>>>>>>>>>>>>index>>" + index + ">>>>>>>syncTaskInfo>" + syncTaskInfo.filesUploaded.get());
        View view = listView.getChildAt(index);
        if (view != null) {
            // The live status widget may be missing from a row, in which case only the adapter
            // refresh applies.
            SyncRowLiveStatus syncRowLiveStatus = (SyncRowLiveStatus) view.findViewById(R.id.sync_row_live_status_widget);
            if (syncRowLiveStatus != null)
                syncRowLiveStatus.updateRow(syncTaskInfo);
        }
        syncronizeViewAdapter.notifyDataSetChanged();
    }

    private void showIndeterminateProgressBar() {
    }

    private void hideIndeterminateProgressBar() {
    }

    // ///////////////////////new device handling

    /**
     * Can be intent param, or from prefs, or jottaClientapi
     */
    private void createOrAttachExistingDevice() {
        // The stored name is the default, and an intent extra overrides it.
        String deviceName = SettingManager.getInstance().getDeviceName();
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
            deviceName = getIntent().getExtras().getString("com.jotta.client.DEVICE_NAME");
        }
        if (!Utility.isEmptyString(deviceName)) {
            // A name passed by intent clears the inited flag, so makeOrUpdateMountPoints creates
            // that device's mount points again. A stored name keeps the flag, and mount point
            // creation may be skipped.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.jotta.client.DEVICE_NAME")) {
                SettingManager.getInstance().setCurrentDeviceInited(false);
            }
            createOrUpdateDevice(deviceName);
        } else {
            // GET DEVICES TASK
            new BetterGetDevicesTask() {
                @Override
                public void onResultReady(List<UploadListItem> result) {
                    JottaLog.e("result:" + result);
                    // The progress dialog is dismissed here only on a non-null result. A failure
                    // shows its error.
                    if (result != null) {
                        JottaProgressDialog.dismissDialog();
                        onDevicesFound(result);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    JottaLog.ex(e);
                    JottaProgressDialog.dismissDialog();
                    showDeviceSetupError(e);
                }
            }.execute();
        }
    }

    /**
     * Creates a new device automatically when no android device exists and the device limit
     * is not reached; otherwise asks the user to upgrade, take over or (below the limit) create a new device.
     */
    private void onDevicesFound(final List<UploadListItem> devices) {
        // Only DeviceInfo items of type ANDROID are counted. Finding even one of them turns off
        // auto-creation, whatever the limit.
        int androidDeviceCount = 0;
        boolean _autoCreateNewDevice = true;
        for (UploadListItem device : devices) {
            if (device instanceof DeviceInfo) {
                DeviceInfo deviceInfo = ((DeviceInfo) device);
                if (DeviceInfo.TypeOfDevice.ANDROID.equals(deviceInfo.typeOfDevice)) {
                    ++androidDeviceCount;
                    // If atleast 1 other android device exists, we should not auto create
                    _autoCreateNewDevice = false;
                }
            }
        }
        final boolean autoCreateNewDevice = _autoCreateNewDevice;
        long maxDevices = SettingManager.getInstance().getMaxDevices();

        // -1 means no device limit. Example: no Android devices and a limit of -1 or 2 leads to
        // auto-creation under the first free name from getAvailableDeviceName(devices, 0).
        if ((maxDevices == -1 || maxDevices > androidDeviceCount) && autoCreateNewDevice) {
            SettingManager.getInstance().setCurrentDeviceInited(false);
            createOrUpdateDevice(Utility.getAvailableDeviceName(devices, 0));
        } else {
            // Example: limit 2 and two Android devices give 2 <= 2, so the limit alert is shown.
            // Limit 3 and two devices fall through to the unused-device alert.
            if (maxDevices != -1 && maxDevices <= androidDeviceCount) {// Maxdevices alert
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(StringUtil.getString(R.string.max_devices_title));
                alertDialog.setMessage(StringUtil.getString(R.string.max_devices_message));
                // Not cancelable, so the back key cannot dismiss it and the user must choose one
                // of its buttons.
                alertDialog.setCancelable(false);
                alertDialog.setButton(StringUtil.getString(R.string.max_devices_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the upgrade page and closes this screen. No device is created on
                        // this path.
                        requestAuthTokenAndOpenUpgradeWebPage(SyncronizeActivity.this);
                        finish();
                    }
                });
                alertDialog.setButton2(StringUtil.getString(R.string.max_devices_takeover), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The takeover list gets this class's name to return to and a takeover
                        // flag. This screen finishes, so it starts fresh when the takeover returns
                        // here.
                        Intent intent = new Intent(SyncronizeActivity.this, RestoreDeviceListActivity.class);
                        intent.putExtra("TAKEOVER_RETURN_ACTIVITY", SyncronizeActivity.class.getName());
                        intent.putExtra("TAKEOVER", true);
                        startActivity(intent);
                        finish();
                    }
                });
                alertDialog.setButton3(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel returns to MainActivity, clearing the activities above it.
                        Intent intent = new Intent(SyncronizeActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                Utility.showDialogSafe(alertDialog);
            } else {// preferred device name unused alert
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("");
                alertDialog.setMessage(StringUtil.getString(R.string.unused_device_message));
                alertDialog.setCancelable(false);
                alertDialog.setButton(StringUtil.getString(R.string.unused_device_create_new), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared before creating, so the new device gets all its
                        // mount points.
                        SettingManager.getInstance().setCurrentDeviceInited(false);
                        createOrUpdateDevice(Utility.getAvailableDeviceName(devices, 0));
                    }
                });
                alertDialog.setButton2(StringUtil.getString(R.string.unused_device_takeover), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SyncronizeActivity.this, RestoreDeviceListActivity.class);
                        intent.putExtra("TAKEOVER_RETURN_ACTIVITY", SyncronizeActivity.class.getName());
                        intent.putExtra("TAKEOVER", true);
                        startActivity(intent);
                        finish();
                    }
                });
                Utility.showDialogSafe(alertDialog);
            }
        }
    }

    /**
     * Simple shared helper method to create and update devices
     */
    private void createOrUpdateDevice(final String deviceName) {
        // The anonymous task keeps its own progress dialog in the field below. On success that
        // dialog is handed to makeOrUpdateMountPoints, which dismisses it; on failure it is
        // dismissed here.
        showIndeterminateProgressBar();
        // create a new device
        new BetterCreateUpdateDeviceTask(deviceName) {
            private Dialog dialog = null;

            @Override
            protected void onPreExecute() {
                // Any shared progress dialog left open is dismissed first, so only the
                // create-device dialog is visible.
                JottaProgressDialog.dismissDialog();
                dialog = Utility.getCreateDeviceProgressBar(SyncronizeActivity.this);
                Utility.showDialogSafe(dialog);
            }

            @Override
            public void onResultReady(DeviceInfo deviceInfo) {
                JottaLog.e("result:" + deviceInfo);
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
                // The title uses the name that was requested, not a field of the returned
                // DeviceInfo.
                setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
                // Chains into mount point setup. That step ends with the dialog dismissed and
                // counting started, or with the setup error.
                makeOrUpdateMountPoints(dialog);
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.e("onFail:", e);
                Utility.dismissDialogSafe(dialog);
                showDeviceSetupError(e);
            }
        }.execute();
    }

    /**
     * Creates all mount points if the current device is not yet initialised, then dismisses
     * the dialog and counts the files.
     */
    private void makeOrUpdateMountPoints(final Dialog dialog) {
        JottaLog.e("makeOrUpdateMountPoints");
        // The inited flag records that mount points exist for the current device. When it is
        // already set, this goes straight to counting.
        if (!SettingManager.getInstance().isCurrentDeviceInited()) {
            // DO ALL MOUNTPOINT MKDIR
            MakeAllMountPointsTask taskList = new MakeAllMountPointsTask() {
                @Override
                public void onAllDone() {
                    JottaLog.ee("all done!");
                    // Set before counting, so later onResume calls count directly and later passes
                    // through here skip mount point creation.
                    SettingManager.getInstance().setCurrentDeviceInited(true);
                    if (dialog != null)
                        Utility.dismissDialogSafe(dialog);
                    getNumberOfFiles();
                    hideIndeterminateProgressBar();
                }

                @Override
                public void onFailed(Exception e) {
                    JottaLog.ex(e);
                    if (dialog != null)
                        Utility.dismissDialogSafe(dialog);
                    showDeviceSetupError(e);
                }
            };
            // Runs asynchronously. Exactly one of onAllDone or onFailed is expected to finish the
            // setup chain.
            taskList.startMakeMountPoints();
        } else {
            // Already initialised: the same ending as onAllDone, without the server calls.
            if (dialog != null)
                Utility.dismissDialogSafe(dialog);
            getNumberOfFiles();
            hideIndeterminateProgressBar();
        }
    }

    /**
     * The device could not be made ready (it could not be created, or its list or its mount points
     * failed): the error is shown, and confirming it closes the screen.
     */
    private void showDeviceSetupError(Exception e) {
        // A ServerException provides its own error text for the message, and any other exception
        // gives its getMessage value.
        String s = (e instanceof ServerException) ? ((ServerException) e).getErrorMessage() : e.getMessage();
        AlertDialog dialog = new AlertDialog.Builder(SyncronizeActivity.this).create();
        dialog.setTitle(StringUtil.getString(R.string.could_not_create_device_title));
        dialog.setMessage(String.format(StringUtil.getString(R.string.could_not_create_device_message), s));
        dialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the error closes the screen, since there is no usable device to show
                // tasks for.
                finish();
            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        Utility.showDialogSafe(dialog);
    }
}
