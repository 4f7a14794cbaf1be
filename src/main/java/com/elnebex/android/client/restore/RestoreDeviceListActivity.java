/*
 * Shows the user's devices, fetched from the server, and passes the chosen device name on.
 * Normally a choice opens RestoreActivity; in takeover mode, set by the TAKEOVER extra, it opens
 * the activity class named in TAKEOVER_RETURN_ACTIVITY and forwards any TEMP_UPLOAD_FILE_LIST
 * value. Outside takeover mode, a running sync makes onCreate skip the list and go straight to
 * RestoreActivity. The list is fetched on each resume and again when the connection returns.
 */
package com.elnebex.android.client.restore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.AndroidDeviceAdapter;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.BetterGetAndroidDevicesTask;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.List;

public class RestoreDeviceListActivity extends SuperActivity {

    private ListView deviceList;
    private AndroidDeviceAdapter adapter;
    /**
     * Read from the TAKEOVER extra in onCreate and again when the device list arrives; it decides
     * the title and where a chosen device leads.
     */
    public boolean isTakeover = false;
    /**
     * Class named by the TAKEOVER_RETURN_ACTIVITY extra; stays null when the extra is absent or
     * names no loadable class.
     */
    private Class takeOverReturnActivity = null;
    /**
     * Upload list value handed on unchanged to the takeover return activity.
     */
    private String uriUploadList = null;

    @Override
    protected void _onReConnected() {
        // Fetches the list again when the connection comes back.
        this.getDeviceList();
    }

    @Override
    protected void _onDisconnected() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only when loginIfNeeded returns false; otherwise the layout is never set and
        // deviceList stays null, which getDeviceList checks before using it.
        if (!Utility.loginIfNeeded(this)) {
            if (this.getIntent () != null && this.getIntent().getExtras() != null &&  this.getIntent().getExtras().containsKey("TAKEOVER_RETURN_ACTIVITY")) {
                try {
                    String originActivityName = this.getIntent().getExtras().getString("TAKEOVER_RETURN_ACTIVITY");
                    // The extra holds a fully qualified class name; a name that cannot be loaded
                    // is logged and leaves takeOverReturnActivity null.
                    takeOverReturnActivity = Class.forName(originActivityName);
                } catch (ClassNotFoundException e) {
                    JottaLog.ex(e);
                }
            }

            if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("TAKEOVER")) {
                // True only when the TAKEOVER extra is present and set to true.
                isTakeover = this.getIntent().hasExtra("TAKEOVER") && this.getIntent().getExtras().getBoolean("TAKEOVER");
            }

            if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("TEMP_UPLOAD_FILE_LIST")) {
                uriUploadList = this.getIntent().getExtras().getString("TEMP_UPLOAD_FILE_LIST");
            }

            // Outside takeover mode, a running sync sends the user straight to RestoreActivity,
            // and this screen finishes without showing the list.
            if (!isTakeover && Configuration.isSyncing()) {
                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                setContentView(R.layout.android_device_list);

                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                }

                if (!isTakeover) {
                    setTitle(StringUtil.getString(R.string.sync_title_restore));
                } else {
                    setTitle(StringUtil.getString(R.string.max_devices_takeover));
                }

                deviceList = (ListView) findViewById(R.id.android_device_list);
                deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The name is read from the row's text view, so what is passed on is the
                        // name as shown.
                        TextView tv = (TextView) view.findViewById(R.id.android_device_name);
                        String deviceName = tv.getText().toString();

                        Intent intent;
                        if (isTakeover) {
                            intent = new Intent(MyApplicationAbstract.getAppContext(), takeOverReturnActivity);
                            if (uriUploadList != null) { intent.putExtra("TEMP_UPLOAD_FILE_LIST", uriUploadList); }
                        } else {
                            intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
                        }
                        intent.putExtra("com.jotta.client.DEVICE_NAME", deviceName);
                        // CLEAR_TOP removes activities above the target if it is already in the
                        // task; this screen then finishes so back does not return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        finish();
                    }
                });


            }
        }
    }

    @Override
    protected void onStart() {
        JottaLog.e("onStart!");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_restore_devices);

        JottaLog.e("onResume!");
        // Each resume fetches a fresh list, but only when no login is needed first.
        if (!Utility.loginIfNeeded(this)) {
            getDeviceList();
        }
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
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!Utility.loginIfNeeded(this)) {
            JottaLog.e("onRestart!");
        }
    }

    private void getDeviceList() {
        // Indeterminate progress shows until the fetch succeeds or fails.
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);

        final BetterGetAndroidDevicesTask task = new BetterGetAndroidDevicesTask() {
            @Override
            public void onResultReady(final List<UploadListItem> devices) {
                setSupportProgressBarIndeterminateVisibility(false);
                // An empty result shows a dialog leading to MainActivity, yet the empty adapter is
                // still set below.
                if (devices.size() == 0) {
                    showNoDeviceDialog();
                }

                isTakeover = getIntent().hasExtra("TAKEOVER") && getIntent().getExtras().getBoolean("TAKEOVER");

                // Each fetch builds a new adapter, replacing the previous list contents.
                adapter = new AndroidDeviceAdapter(RestoreDeviceListActivity.this, devices);


                // deviceList is null when onCreate did not build the layout.
                if (deviceList != null) {
                    //Connect array adapter with listview
                    deviceList.setAdapter(adapter);
                }
            }

            @Override
            public void onFail(final Exception reason) {
                JottaLog.ex(reason);
                setSupportProgressBarIndeterminateVisibility(false);
                // A failed fetch logs the reason and shows a generic error dialog; the list keeps
                // whatever adapter it had.
                Utility.showDialogSafe(Utility.getAlertDialog(RestoreDeviceListActivity.this, StringUtil.getString(R.string.something_wrong)).create());
            }
        };
        task.execute();
    }

    private void showNoDeviceDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(RestoreDeviceListActivity.this).create();

        alertDialog.setTitle(StringUtil.getString(R.string.no_device_restore_title));
        alertDialog.setMessage(StringUtil.getString(R.string.no_device_restore_message));
        // OK opens MainActivity and finishes this screen, as there is no device to restore from.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(RestoreDeviceListActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Utility.showDialogSafe(alertDialog);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen.
        finish();
    }


}
