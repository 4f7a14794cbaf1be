package com.elnebex.android.client.restore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.sync.SyncType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The steps the restore tests share: the device list and the restore screen of a device with its
 * rows, the restore started there, and the system's part of starting RestoreService.
 */
public final class RestoreSteps {

    static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    private RestoreSteps() {
    }

    /** Waits for the device list and picks the row showing the name; returns the next activity. */
    static Activity pick(final Activity deviceList, String name) throws Exception {
        final ListView list = (ListView) deviceList.findViewById(R.id.android_device_list);
        TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.android_device_name)).getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
                return TestHost.follow(deviceList);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** From the launcher, drawer → Restore, the device: its restore screen once the rows are counted. */
    public static Activity open(String device) throws Exception {
        Activity restore = pick(TestHost.drawer(TestHost.follow(TestHost.launch()), R.id.restore), device);
        TestHost.idleUntil(RestoreCounterHolder::allTasksLoaded);
        return restore;
    }

    /** Ticks the types on the restore screen, starts the restore and confirms it. */
    public static void restore(Activity restore, SyncType... types) throws Exception {
        for (SyncType type : types) {
            ((CheckBox) row(restore, type).findViewById(R.id.restore_row_checkbox)).performClick();
        }
        View button = restore.findViewById(R.id.perform_restore_button);
        TestHost.idleUntil(button::isEnabled);
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> true);
    }

    /** The restore screen's row of the type, as the list shows it. */
    public static View row(Activity restore, SyncType type) {
        ListView list = (ListView) restore.findViewById(R.id.restore_option_row);
        TestHost.layout(list, 720, 2000);
        return list.getChildAt(RestoreCounterHolder.getIndexOfTtype(type));
    }

    static String status(Activity restore, SyncType type) {
        return ((TextView) row(restore, type).findViewById(R.id.restore_row_live_status_widget)).getText().toString();
    }

    /** Does what the system does with the service intent the screen sent. */
    static ServiceController<RestoreService> runStartedService() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(RestoreService.class.getName()));
        return Robolectric.buildService(RestoreService.class, intent).create().startCommand(0, 1);
    }
}
