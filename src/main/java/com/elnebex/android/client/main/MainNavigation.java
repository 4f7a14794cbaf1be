/*
 * Drives the main screen's navigation drawer: it reuses the toolbar, drawer menu view and drawer
 * layout that the activity already holds, and turns each menu tap into one of four things. Those
 * are a file browser fragment rooted at a server path, an activity launch, a photos web page
 * opened with a freshly fetched token, or logout. The activity calls setup once its views exist;
 * setup then shows the sync folder browser and hooks a drawer toggle that refreshes the header's
 * username and storage line each time the drawer opens. onBackPressed lets the activity close an
 * open drawer before its normal back handling runs.
 */
package com.elnebex.android.client.main;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elnebex.android.client.R;
import com.elnebex.android.client.browse.FileBrowserContainerFragment;
import com.elnebex.android.client.communicate.httptask.RequestAuthTokenTask;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.setting.SettingsActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class MainNavigation {
    private MainActivity parent;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;

    /**
     * The view references are copied from the activity when this object is built, so the activity
     * must have assigned its toolbar, navigationView and drawerLayout fields first; setup
     * dereferences them straight away.
     */
    public MainNavigation(MainActivity parent) {
        this.parent = parent;
        toolbar = parent.toolbar;
        navigationView = parent.navigationView;
        drawerLayout = parent.drawerLayout;
    }

    public void setup() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Handle navigation view item clicks here.
                drawerLayout.closeDrawers();

                // The drawer has already been asked to close before dispatch, so it closes
                // whatever the item does, including the default case.
                int id = menuItem.getItemId();

                // The five browser cases differ only in their title string and server root path;
                // photos works asynchronously, and any id without a case only shows a short toast.
                switch (id) {
                    case R.id.sync_folder:
                        showFileBrowser(R.string.sync_folder, ServerPath.syncFolder());
                        break;
                    case R.id.devices:
                        showFileBrowser(R.string.my_devices, ServerPath.userHome());
                        break;
                    case R.id.archive:
                        showFileBrowser(R.string.archive, ServerPath.archive());
                        break;
                    case R.id.shared_folders:
                        showFileBrowser(R.string.shared_folders, ServerPath.sharedFolders());
                        break;
                    case R.id.trash:
                        showFileBrowser(R.string.trash, ServerPath.trash());
                        break;
                    case R.id.photos:
                        openPhotos();
                        break;
                    case R.id.backup:
                        startActivity(SyncronizeActivity.class);
                        break;
                    case R.id.restore:
                        startActivity(RestoreDeviceListActivity.class);
                        break;
                    case R.id.settings:
                        startActivity(SettingsActivity.class);
                        break;
                    case R.id.logout:
                        Utility.logOut(parent);
                        break;
                    default:
                        Toast.makeText(parent, "Can't find action for this menu item!", Toast.LENGTH_SHORT).show();
                        break;
                }

                // Returning true tells NavigationView that the tap was handled, so the item is
                // shown as selected, even when it fell through to default.
                return true;
            }
        });

        // Show sync folder
        showFileBrowser(R.string.sync_folder, ServerPath.syncFolder());

        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The photos group is hidden when the boolean resource is false, so openPhotos can only be
        // reached through the menu when it is true.
        navigationView.getMenu().setGroupVisible(R.id.photos_cat, parent.getResources().getBoolean(R.bool.showPhotos));

        // The same app name string serves as both the open and the close description. Opening the
        // drawer refreshes the header, so the usage text matches whatever SettingManager holds at
        // that moment.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(parent, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    updateHeader();
                }
            };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // syncState matches the toolbar's drawer icon to the drawer's current open or closed state
        // once the toggle is registered.
        actionBarDrawerToggle.syncState();

        // Fills the header once at setup so it is not blank before the drawer is first opened.
        updateHeader();
    }

    /**
     * Builds the storage line as usage, a slash, then capacity, all read from SettingManager. A
     * capacity of -1 is shown as the localized unlimited text, so usage 500 with capacity -1 gives
     * the formatted 500 followed by "/" and that unlimited string.
     */
    private void updateHeader() {
        View header = navigationView.getHeaderView(0);

        SettingManager sm = SettingManager.getInstance();
        ((TextView) header.findViewById(R.id.username)).setText(sm.getUsername());
        String storageText = Utility.convertToStringRepresentation(sm.getServerUsage()),
                capacityText;
        if (sm.getServerCapacity() == -1) {
            capacityText = parent.getString(R.string.unlimited_storage);
        } else {
            capacityText = Utility.convertToStringRepresentation(sm.getServerCapacity());
        }
        storageText += "/" + capacityText;
        ((TextView) header.findViewById(R.id.storage)).setText(storageText);
    }

    private void startActivity(Class<?> cls) {
        parent.startActivity(new Intent(parent, cls));
    }

    /**
     * The title resource is resolved to text here, and the new browser fragment is handed to the
     * activity, which decides how to display it.
     */
    private void showFileBrowser(int titleId, String path) {
        parent.showFragment(FileBrowserContainerFragment
                .newInstance(parent.getString(titleId), path));
    }

    /**
     * Returns true only when it used the back press to close the START-side drawer; false tells
     * the caller to do its normal back handling.
     */
    public boolean onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks for an auth token in the background. On success it appends "?token=" plus the result to
     * the photos URL resource and opens that URL with an ACTION_VIEW intent, so the resource must
     * not already carry a query string. On failure the user sees a generic alert.
     */
    private void openPhotos() {
        new RequestAuthTokenTask() {
            @Override
            public void onResultReady(String result) {
                String url = StringUtil.getString(R.string.photos_url) + "?token=" + result;
                parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void onFail(Exception e) {
                Utility.getAlertDialog(parent, StringUtil.getString(R.string.something_wrong)).show();
            }
        }.execute();
    }
}
