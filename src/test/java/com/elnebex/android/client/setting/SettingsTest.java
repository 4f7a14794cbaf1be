/*
 * Robolectric tests that drive the settings screen the way a user does. openSettings reaches
 * SettingsActivity from the launcher and drawer, and it logs in and skips the wizard only when no
 * username is stored yet. click finds a preference's row in the screen's list and performs an item
 * click on it, which is how each test opens dialogs and browser intents. The tests cover the
 * account summaries and links, the confirm-first switch for backup over mobile data, and the local
 * storage slider. SettingManager is a singleton, so values stored in one openSettings call are
 * still there in the next call within the same test.
 */
package com.elnebex.android.client.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.sync.DeviceContent;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Drawer → Settings, against the account that logged in through the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Used to read the services the app asked to start and to load string resources for the
     * expected texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** From the launcher to the settings screen; the first call logs in (and skips the wizard). */
    private SettingsActivity openSettings() throws Exception {
        TestHost.stub();
        // A second openSettings call in the same test finds the username stored, so it goes
        // straight to the launcher without the wizard.
        if (SettingManager.getInstance().getUsername().isEmpty()) {
            Activity wizard = TestHost.logIn("testuser", "test1234");
            assertTrue(wizard instanceof WizardActivity);
            TestHost.tap(wizard, R.id.skipWizardButton);
        }
        // Launch, follow to the activity the launcher starts, then pick the Settings drawer item;
        // the cast fails the test if the drawer opens anything else.
        return (SettingsActivity) TestHost.drawer(TestHost.follow(TestHost.launch()), R.id.settings);
    }

    /** Taps the preference row with this key in the list of the preference screen. */
    private static void click(PreferenceActivity screen, String key) throws Exception {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity, because the adapter hands back the Preference objects
            // themselves, so only that exact row matches.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // The condition holds at once, so the wait ends after its first check.
                TestHost.idleUntil(() -> true);
                return;
            }
        }
        // A key with no preference, or whose preference has no row in the list, fails the test
        // here instead of passing silently.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void showsTheAccountAndOpensItsLinks() throws Exception {
        SettingsActivity settings = openSettings();
        // The expected usage is the total byte length of every file under the seed Sync folder,
        // summed recursively by size.
        long usage = size(new File("stubs/seed/Sync"));
        assertEquals("testuser", settings.findPreference("preferences_username").getSummary());
        assertEquals(Utility.convertToStringRepresentation(usage),
                settings.findPreference("preferences_used_space_on_jotta").getSummary());
        // Free space is expected to be 5368709120 minus that usage: a seed of 1000 bytes gives a
        // summary of 5368708120 bytes.
        assertEquals(Utility.convertToStringRepresentation(5368709120L - usage),
                settings.findPreference("preferences_free_space_on_jotta").getSummary());

        // The links the server gave at login, each opening the browser
        click(settings, "support_link_key");
        // nextStarted returns the intent the click started, and its data string is the link it
        // opens.
        assertEquals("https://www.elnebex.com/support", TestHost.nextStarted().getDataString());
        click(settings, "faq_link_key");
        assertEquals("https://www.elnebex.com/faq", TestHost.nextStarted().getDataString());

        // A link the account does not have is not shown
        SettingManager.getInstance().setFaqLink(" ");
        // The screen is opened again because the check is on a screen built after the link was
        // changed.
        settings = openSettings();
        assertNull(settings.findPreference("faq_link_key"));
        assertNotNull(settings.findPreference("forum_link_key"));
    }

    @Test
    public void backupOverMobileDataAsksFirstThenStartsTheUpload() throws Exception {
        // On mobile data, with a photo waiting for backup
        DeviceContent.install();
        DeviceContent.photo(1, "mobile.jpg", new byte[]{1, 2, 3});
        TestHost.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        SettingsActivity settings = openSettings();
        UploadQueueProducerService.queueNewItems(SyncType.IMAGE);
        // Drains every service started so far, so the later checks see only the service that the
        // OK choice starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services started so far
        }
        CheckBoxPreference mobile = (CheckBoxPreference) settings.findPreference("preferences_3g_backup");

        // Cancel: nothing stored, the box is cleared again
        click(settings, "preferences_3g_backup");
        // The dialog shows before anything is stored, so the setting is still off at this point.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(SettingManager.getInstance().getAutoBackup3g());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idleUntil(() -> true);
        assertFalse(mobile.isChecked());
        assertFalse(SettingManager.getInstance().getAutoBackup3g());
        // Cancel starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        // Back: the same
        click(settings, "preferences_3g_backup");
        // Dismissing with Back must leave the same state as Cancel: the box unchecked and nothing
        // stored.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        TestHost.idleUntil(() -> true);
        assertFalse(mobile.isChecked());
        assertFalse(SettingManager.getInstance().getAutoBackup3g());

        // OK: stored, and the upload service starts
        click(settings, "preferences_3g_backup");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> true);
        assertTrue(SettingManager.getInstance().getAutoBackup3g());
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // OK both stores the setting and starts SyncronizeService2.
        assertEquals(SyncronizeService2.class.getName(), service.getComponent().getClassName());

        // Switching it off asks nothing
        click(settings, "preferences_3g_backup");
        assertFalse(SettingManager.getInstance().getAutoBackup3g());
        // The latest dialog is still the one from the OK step, which shows that switching off
        // opened no new dialog.
        assertTrue(ask == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void maxLocalStorageSliderStoresTheCapacity() throws Exception {
        SettingsActivity settings = openSettings();
        // 1000 free blocks of 4096 bytes on the phone's storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
        long used = SettingManager.getInstance().getLocalUsage();
        // The maximum is the current local usage plus 1000 free blocks × 4096 bytes = 4096000
        // bytes.
        long max = used + 4096000L;

        click(settings, "preferences_max_space_on_device");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView current = (TextView) dialog.findViewById(R.id.storage_current);
        // Nothing stored yet: all the storage there is
        assertEquals(Utility.convertToStringRepresentation(max), current.getText().toString());
        assertEquals(Utility.convertToStringRepresentation(used),
                ((TextView) dialog.findViewById(R.id.storage_min)).getText().toString());

        ((SeekBar) dialog.findViewById(R.id.slider)).setProgress(25);
        // Progress 25 is expected to give used + 1024000 bytes, which is 25% of the 4096000 free
        // bytes.
        long chosen = used + 1024000L;
        assertEquals(Utility.convertToStringRepresentation(chosen), current.getText().toString());
        // Done both closes the dialog and stores the chosen value as the capacity and as the
        // preference summary.
        dialog.findViewById(R.id.Done).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(chosen, SettingManager.getInstance().getLocalStorageCapacity());
        assertEquals(Utility.convertToStringRepresentation(chosen),
                settings.findPreference("preferences_max_space_on_device").getSummary());

        // Without storage only the browse-mode message comes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Once storage is unmounted, the same row shows only an alert with the browse-mode
        // message, not the slider.
        click(settings, "preferences_max_space_on_device");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals(app.getString(R.string.browse_mode_message), shadowOf(message).getMessage().toString());
    }

    /**
     * Sums file lengths recursively under a directory; for a plain file it returns that file's own
     * length.
     */
    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long sum = 0;
        for (File child : file.listFiles()) {
            sum += size(child);
        }
        return sum;
    }
}
