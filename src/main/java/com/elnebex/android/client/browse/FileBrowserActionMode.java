/*
 * Supplies the contextual action bar shown after a long press on one browser row. The bar is
 * titled with the item's title and gets one of three menus, chosen by whether the item is in the
 * trash, is an AbstractFileItemInfo, or is anything else. A tapped entry is handed to
 * FileBrowserUtils or to a new FileBrowserDeleteDialog, and then the bar is closed. The fragment
 * reference is kept so that restore and delete can be given the listing they came from.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;

public class FileBrowserActionMode implements ActionMode.Callback {

    private Context context;
    private UploadListItem uploadItem;
    private FileBrowserFragment fileBrowser;

    public FileBrowserActionMode(Context ctx, UploadListItem uploadItem,
        FileBrowserFragment fileBrowser) {
        this.context = ctx;
        this.uploadItem = uploadItem;
        this.fileBrowser = fileBrowser;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(uploadItem.title);
        final MenuInflater inflater = mode.getMenuInflater();
        // The trash check comes first, so a trashed file gets the trash menu and not the file
        // menu.
        if (uploadItem.isInTrash()) {
            inflater.inflate(R.menu.action_mode_trash, menu);
        } else if (uploadItem instanceof AbstractFileItemInfo) {
            inflater.inflate(R.menu.action_mode_file, menu);
        } else {
            inflater.inflate(R.menu.action_mode_folder, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed, so the menu inflated at creation
        // stays as it is.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_download:
                // The cast relies on this entry being reached only for items that are
                // AbstractFileItemInfo instances.
                FileBrowserUtils.downloadFileOnly(context, (AbstractFileItemInfo) uploadItem);
                mode.finish();
                return true;
            case R.id.action_delete:
            // Both delete entries open the same dialog; the menu inflated for the item decides
            // which of the two entries was offered.
            case R.id.action_delete_permanently:
                new FileBrowserDeleteDialog(context, uploadItem, fileBrowser);
                mode.finish();
                return true;
            case R.id.action_share_link:
                FileBrowserUtils.makeShareLinkFromFile(context, (AbstractFileItemInfo) uploadItem);
                mode.finish();
                return true;
            case R.id.action_restore:
                FileBrowserUtils.restoreFromTrash(context, uploadItem, fileBrowser);
                mode.finish();
                return true;
        }
        // Ids not handled here return false and leave the action mode open.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
