package com.elnebex.android.client.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.browse.FileBrowserContainerFragment;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Utility;

/**
 * The launcher and home screen: the drawer (see MainNavigation) beside a container that shows one
 * file browser at a time. It takes over the start-up duties of the legacy FileBrowserListActivity:
 * login gate, restore redirect, first-start wizard and the extras sent to the home screen.
 */
public class MainActivity extends AppCompatActivity {

    // Read by MainNavigation's constructor, so they are set before it is built.
    Toolbar toolbar;
    NavigationView navigationView;
    DrawerLayout drawerLayout;

    private MainNavigation navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loginIfNeeded has then started the login screen and finished this activity.
        if (Utility.loginIfNeeded(this)) {
            return;
        }

        // An active restore replaces this screen. finish() keeps back from returning here during
        // the restore.
        if (Configuration.isRestoring()) {
            startActivity(new Intent(this, RestoreActivity.class));
            finish();
            return;
        }

        showWizardIfNotShown();

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        navigation = new MainNavigation(this);
        navigation.setup();

        showStartPathFromExtra();
        showNoMoreSpaceDialogFromExtra();
    }

    private void showWizardIfNotShown() {
        // The flag is cleared before the wizard starts, so the wizard opens once after each login
        // that set it.
        if (SettingManager.getInstance().isFirstStartup()) {
            SettingManager.getInstance().setFirstStartup(false);
            startActivity(new Intent(this, WizardActivity.class));
        }
    }

    /**
     * The upload notifications send a folder below the user's home, e.g.
     * "Jotta/Latest?sort=updated&...". It is shown instead of the sync folder, titled with its
     * folder name.
     */
    private void showStartPathFromExtra() {
        String startPath = getIntent().getStringExtra("FILE_BROWSER_START_PATH");
        if (startPath != null) {
            String folder = startPath.split("\\?")[0];
            String title = folder.substring(folder.lastIndexOf('/') + 1);
            String username = SettingManager.getInstance().getUsername();
            showFragment(FileBrowserContainerFragment.newInstance(title, "/" + username + "/" + startPath));
        }
    }

    private void showNoMoreSpaceDialogFromExtra() {
        if (getIntent().getStringExtra("SHOW_NO_MORE_SPACE_DIALOG") != null) {
            // Removed first, so a re-created activity does not show the dialog again.
            getIntent().removeExtra("SHOW_NO_MORE_SPACE_DIALOG");
            SuperActivity.showNoMoreSpaceDialog(this);
        }
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Back closes an open drawer first, then goes up one folder of the shown file browser, and
     * only then leaves.
     */
    @Override
    public void onBackPressed() {
        if (navigation.onBackPressed()) {
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null && current.getChildFragmentManager().popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
