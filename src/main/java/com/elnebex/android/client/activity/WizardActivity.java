/*
 * Shows a start screen offering to back up this device, restore another device, or skip. onCreate
 * inflates the layout and binds the views, then starts a device-list task. If that task returns an
 * empty list, the restore card is hidden; on failure nothing happens, so the card stays visible.
 * Each button finishes this activity, and backup and restore first start their target screen.
 * onResume records a screen view for analytics on every return to the foreground.
 */
package com.elnebex.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterGetAndroidDevicesTask;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.utility.Analytics;

import java.util.List;

public class WizardActivity extends AppCompatActivity {
    @BindView(R.id.restoreDeviceContainer)
    CardView restoreContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard);

        // Binding must come after setContentView so the views exist; the task callback below
        // relies on restoreContainer being set.
        ButterKnife.bind(this);

        BetterGetAndroidDevicesTask task = new BetterGetAndroidDevicesTask() {
            @Override
            public void onResultReady(List<UploadListItem> devices) {
                // With no devices there is nothing to restore from, so the card is removed from
                // the layout rather than just made invisible.
                if (devices.size() == 0) {
                    restoreContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Exception e) {

            }
        };
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.registerScreenView(R.string.analytics_screen_wizard);
    }

    @OnClick(R.id.backupDeviceButton)
    public void openBackup(){
        startActivity(new Intent(this, SyncronizeActivity.class));
        // Finishing removes the wizard from the back stack, so pressing back from the next screen
        // does not return here.
        finish();
    }

    @OnClick(R.id.restoreDeviceButton)
    public void openRestore(){
        startActivity(new Intent(this, RestoreDeviceListActivity.class));
        finish();
    }

    @OnClick(R.id.skipWizardButton)
    public void skipWizard(){
        finish();
    }
}
