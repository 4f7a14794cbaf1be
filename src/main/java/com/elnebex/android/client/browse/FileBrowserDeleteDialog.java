/*
 * Builds and shows a delete confirmation from its constructor, so creating the object is the whole
 * call and nothing else needs to be invoked. OK starts a BetterHttpDeleteFileTask, whose two
 * callbacks report back through this object. Success shows a toast naming the kind of item and
 * what happened, then reloads the browser; failure logs the error and shows an alert. The context,
 * item and browser are kept in fields because those callbacks run after the constructor has
 * returned.
 */
package com.elnebex.android.client.browse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterHttpDeleteFileTask;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

/**
 * Asks before deleting an item and deletes it on OK. The dialog shows as soon as this is built. An
 * item in the trash is deleted for good, any other goes to the trash; the browser reloads after.
 */
public class FileBrowserDeleteDialog {

    private Context context;
    private UploadListItem item;
    private FileBrowserFragment fileBrowser;

    public FileBrowserDeleteDialog(Context ctx, UploadListItem item, FileBrowserFragment fileBrowser) {
        this.context = ctx;
        this.item = item;
        this.fileBrowser = fileBrowser;

        // This choice only sets the dialog's wording. The delete task reads item.isInTrash() again
        // when it runs, and the toast uses the task's answer.
        boolean isHardDelete = item.isInTrash();
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(StringUtil.getString(isHardDelete ? R.string.hard_delete_file_dialog_title : R.string.soft_delete_file_dialog_title))
                .setMessage(StringUtil.getString(isHardDelete ? R.string.hard_delete_file_dialog_msg : R.string.soft_delete_file_dialog_msg))
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel has a null listener, so only OK reaches the server.
                        deleteOnServer();
                    }
                }).create();
        Utility.showDialogSafe(alert);
    }

    private void deleteOnServer() {
        // The task's Boolean result is true for a hard delete, which picks the was_hard_deleted
        // text below.
        BetterHttpDeleteFileTask deleteFileTask = new BetterHttpDeleteFileTask(item, false) {
            @Override
            public void onResultReady(Boolean isHardDelete) {
                // Only a FolderInfo gets the folder word; every other item is called a file.
                boolean isFolder = item instanceof FolderInfo;
                String unitString = isFolder ? StringUtil.getString(R.string.folder) : StringUtil.getString(R.string.file);
                Toast.makeText(context, unitString + " " + StringUtil.getString(isHardDelete ? R.string.was_hard_deleted : R.string.was_soft_deleted),
                        Toast.LENGTH_LONG).show();
                // Refreshes the listing, which no longer holds the item.
                fileBrowser.reload();
            }

            @Override
            public void onFail(Exception e) {
                // On failure the listing is left as it was and no reload happens.
                JottaLog.ex(e);
                Utility.getAlertDialog(context, StringUtil.getString(R.string.something_wrong)).show();
            }
        };

        deleteFileTask.execute((Void) null);
    }
}
