/*
 * Static helpers that the browser fragment and the action mode call to act on one item. Each
 * helper starts a task and reacts in that task's result and failure callbacks with dialogs, toasts
 * or further actions. A download first asks CheckFileExistLocally whether the file is already
 * local. If it is not, the file's size is compared with the free space: a file that fits is
 * fetched by downloadFileFromServer, and one that does not fit first shows a confirm dialog. A
 * finished download is either opened or reported with its local path. Share links and trash
 * restores follow the same callback pattern.
 */
package com.elnebex.android.client.browse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterHttpRestoreFileTask;
import com.elnebex.android.client.communicate.httptask.CheckFileExistLocally;
import com.elnebex.android.client.communicate.httptask.MakeShareLinkTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.file.BrowsePictureFolder;
import com.elnebex.android.client.file.FileManipulation;
import com.elnebex.android.client.file.OpenFileWithApps;
import com.elnebex.android.client.file.SendShareLinkFileManipulation;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class FileBrowserUtils {

    /**
     * Downloads without opening; a file already present locally only produces an "already exists"
     * alert.
     */
    public static void downloadFileOnly(final Context ctx,
                                 final AbstractFileItemInfo fileInfo) {
        downloadFile(ctx, fileInfo, false);
    }

    public static void downloadFile(final Context ctx,
                                    final AbstractFileItemInfo fileInfo,
                                    final boolean openAfterDownload) {

        CheckFileExistLocally downloadFilePreProcessingTask = new CheckFileExistLocally(fileInfo) {

            @Override
            public void onResultReady(Boolean existsLocally) {
                // For a file not stored locally, the size check decides the path. For example, a
                // fileSize of 500 against 200 free shows the dialog, while 100 against 200 goes
                // straight to the download.
                if (!existsLocally) {

                    if (this.fileInfo.fileSize > SettingManager.getInstance().getLocalFreeSpace()) {
                        showNotEnoughFreeSpaceDialog(ctx, this.fileInfo, openAfterDownload);
                    } else {
                        downloadFileFromServer(ctx, this.fileInfo, openAfterDownload);
                    }
                 } else {

                    // The file already exists locally
                    if (openAfterDownload) {
                        // An existing local copy is opened straight away, with no download.
                        FileManipulation fileManipulation = new OpenFileWithApps(ctx, this.fileInfo,
                                                                                 this.fileInfo.getLocalPathOfItemIgnoreStorageError());
                        fileManipulation.doAction();
                    } else {
                        Utility.getAlertDialog(ctx, StringUtil.getString(R.string.file_already_exists)).show();
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                // Any failure of the existence check ends in a generic alert, and no download
                // starts.
                Utility.getAlertDialog(ctx, StringUtil.getString(R.string.something_wrong)).show();
            }
        };
        // The check is started with a single null argument.
        downloadFilePreProcessingTask.execute((Void) null);
    }

    public static void showNotEnoughFreeSpaceDialog(final Context ctx,
            final AbstractFileItemInfo itemInfo, final boolean openAfterDownload) {
        // The positive button goes on with the same download despite the lack of space; the
        // negative button closes the dialog and does nothing else.
        AlertDialog alert = new AlertDialog.Builder(ctx)
                .setTitle(
                        StringUtil.getString(R.string.not_enough_free_space_dialog_header))
                .setNegativeButton(R.string.cancel_button, null).setPositiveButton(
                        R.string.auto_delete_free_space_dialog,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadFileFromServer(ctx, itemInfo, openAfterDownload);
                            }
                        }).create();
        Utility.showDialogSafe(alert);
    }

    /**
     * Fetches the file named by localPath and then opens it or reports where it was stored. A
     * progress dialog is shown for the length of the task.
     */
    public static void downloadFileFromServer(final Context ctx,
            final AbstractFileItemInfo fileInfo, final boolean openAfterDownload) {
        String filePath = fileInfo.localPath;
        long fileSize = fileInfo.fileSize;
        BetterDownloadFileTask downloadFileTask =
                new BetterDownloadFileTask(filePath, fileSize) {
                    @Override
                    protected void onPreExecute() {
                        // The progress dialog shown here is dismissed in both onResultReady and
                        // onFail, so each outcome closes it.
                        JottaProgressDialog.show(ctx);
                    }

                    @Override
                    protected String onProcessResultFile(String absolutePath)
                            throws PostProcessResultException {
                        // The downloaded path is passed through unchanged as the task's result.
                        return absolutePath;
                    }

                    @Override
                    public void onResultReady(String result) {
                        JottaProgressDialog.dismissDialog();

                        // The item's local path is passed to scanExternalMediaUri before the file
                        // is opened or reported.
                        MyApplicationAbstract.scanExternalMediaUri(ctx,
                                                                   fileInfo.getLocalPathOfItemIgnoreStorageError(),
                                                                   null);

                        if (openAfterDownload) {
                            // Pictures are handed to BrowsePictureFolder and all other files to
                            // OpenFileWithApps, each with the item's local path.
                            if (fileInfo.type.equals(UploadListItem.ItemType.PICTURE)) {
                                FileManipulation browsePicture = new BrowsePictureFolder(ctx,
                                                                                         fileInfo,
                                                                                         fileInfo.getLocalPathOfItemIgnoreStorageError());
                                browsePicture.doAction();
                            } else {
                                FileManipulation openFileWithApps = new OpenFileWithApps(ctx,
                                                                                         fileInfo,
                                                                                         fileInfo.getLocalPathOfItemIgnoreStorageError());
                                openFileWithApps.doAction();
                            }
                        } else {
                            // The success message is formatted with the local path where the file
                            // was stored.
                            String downloadString = String.format(
                                    StringUtil.getString(R.string.download_successfully),
                                    fileInfo.getLocalPathOfItemIgnoreStorageError());
                            Utility.getAlertDialog(ctx, downloadString).show();
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        JottaProgressDialog.dismissDialog();
                        JottaLog.ex(e);
                        Utility.getAlertDialog(ctx,
                                               StringUtil.getString(R.string.download_failed)).show();
                    }
                };
        downloadFileTask.execute();
    }

    /**
     * Requests a share link for the file behind a progress dialog, then hands the returned link
     * code to SendShareLinkFileManipulation.
     */
    public static void makeShareLinkFromFile(final Context ctx,
            final AbstractFileItemInfo fileInfo) {
        MakeShareLinkTask task = new MakeShareLinkTask(fileInfo) {

            @Override
            protected void onPreExecute() {
                JottaProgressDialog.show(ctx);
            }

            @Override
            public void onResultReady(String publicLinkCode) {

                JottaProgressDialog.dismissDialog();

                FileManipulation fileManipulation =
                        new SendShareLinkFileManipulation(ctx, publicLinkCode);
                fileManipulation.doAction();

            }

            @Override
            public void onFail(Exception e) {
                JottaProgressDialog.dismissDialog();
                JottaLog.ex(e);
                // A failure dismisses the progress dialog and shows a sharing-failed alert.
                Utility.getAlertDialog(ctx, StringUtil.getString(R.string.shareing_failed)).show();
            }
        };
        task.execute();
    }

    /**
     * Restores a trashed item. On success it shows a toast worded for a folder or for a file, and
     * then reloads the given fragment's listing.
     */
    public static void restoreFromTrash(final Context ctx, final UploadListItem fileInfo, final FileBrowserFragment fileBrowser) {
        BetterHttpRestoreFileTask restoreFileTask = new BetterHttpRestoreFileTask(fileInfo) {
            @Override
            public void onResultReady(Boolean restored) {
                // Any item that is not a FolderInfo gets the file wording.
                boolean isFolder = fileInfo instanceof FolderInfo;
                Toast.makeText(ctx, isFolder ? StringUtil.getString(R.string.folder_was_restored_toast_msg) :
                        StringUtil.getString(R.string.file_was_restored_toast_msg), Toast.LENGTH_LONG).show();
                // The reload refreshes the listing shown in the fragment after the restore.
                fileBrowser.reload();
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                // On failure only an alert is shown, and the listing is not reloaded.
                Utility.getAlertDialog(ctx, StringUtil.getString(R.string.something_wrong)).show();
            }
        };

        restoreFileTask.execute((Void) null);
    }
}
