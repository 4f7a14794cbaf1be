package com.elnebex.android.client.restore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.sync.SyncType;
import com.github.kevinsawicki.http.HttpRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The steps the restore tests share: an Android device on the server (what a backup from another
 * phone leaves there), the drawer, the device list, the rows of the restore screen, and the
 * system's part of starting RestoreService.
 */
final class RestoreSteps {

    static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    private RestoreSteps() {
    }

    /**
     * The host's device (TestHost.device) plus the state of the external storage folder itself,
     * which Utility.getLocalStoragePath checks before a file is written there.
     */
    static void device() {
        TestHost.device(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
    }

    /** An Android device of the account, as the backup screen of another phone makes it. */
    static void androidDevice(String user, String password, String name) {
        int code = HttpRequest.post("https://jfs.elnebex.com/jfs/" + user + "/" + name).basic(user, password)
                .form("type", "ANDROID").form("cid", name + "-cid").code();
        if (code != 201) {
            throw new AssertionError("device: " + code);
        }
    }

    /** The launcher, then the drawer's item; returns the activity in front. */
    static Activity drawer(int itemId) {
        Activity main = TestHost.follow(TestHost.launch());
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        return TestHost.follow(main);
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

    /** The restore screen's row of the type, as the list shows it. */
    static View row(Activity restore, SyncType type) {
        ListView list = (ListView) restore.findViewById(R.id.restore_option_row);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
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
