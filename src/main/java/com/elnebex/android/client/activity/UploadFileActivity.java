/*
 * Receives files shared from other apps, lets the user pick a server folder and queues each file
 * for upload. onCreate turns the incoming intent into a semicolon-separated path list.
 * startFolderChooser then creates the history stack, wires the buttons and adds a list fragment
 * that loads the first folder. Navigation runs through GotoFolder tasks, and the history stack
 * moves, and the upload button is re-evaluated, only after a load succeeds. On confirm, paths
 * inside the app's own data folder are dropped and the rest go to a chain of database tasks run
 * one after another.
 */
package com.elnebex.android.client.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterGetFolderTask3;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.data.BrowseBackButtonFileItem;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileBrowserListItemAdapter;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.filebrowser.BrowserHistoryStack;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class UploadFileActivity extends SuperFragment {

    /**
     * Static state shared with the static list fragment class. The adapter is created in the
     * fragment's onActivityCreated and read by GotoFolder and onListItemClick. Like the next two
     * fields, it lives across activity instances, so a new instance replaces them.
     */
    private static FileBrowserListItemAdapter adapterFileBrowserList;
    /**
     * Starts out empty, so get() returns null until the fragment stores itself. The weak reference
     * does not keep a destroyed fragment alive.
     */
    private static WeakReference<JottaFileBrowserListFragment> weakFbListFragRef = new WeakReference<JottaFileBrowserListFragment>(null);
    private static UploadBrowserHistoryStack historyStack;
    private static Button selectFolderBtn;
    /**
     * Semicolon-separated local paths of the files to upload; e.g. two shared files give
     * "/a.jpg;/b.pdf". Null means nothing usable arrived.
     */
    private String uriList = null;
    private String enterAction = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        enterAction = intent.getAction();
        String type = intent.getType();
        // A single share brings one Uri in EXTRA_STREAM, and a multiple share brings a list that
        // is joined below. A start from inside the app passes a ready list under
        // TEMP_UPLOAD_FILE_LIST.
        if (Intent.ACTION_SEND.equals(enterAction) && type != null) {
            Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri != null) {
                uriList = getFilePath(fileUri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(enterAction) && type != null) {
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            StringBuilder sb = new StringBuilder();
            if (fileUris != null) {
                for (Iterator<Uri> iterator = fileUris.iterator(); iterator.hasNext(); ) {
                    Uri uri = iterator.next();
                    sb.append(getFilePath(uri));
                    // The separator goes only between items, so three URIs give p1;p2;p3 with no
                    // trailing semicolon.
                    if (iterator.hasNext()) {
                        sb.append(";");
                    }
                }
                uriList = sb.toString();
            }
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("TEMP_UPLOAD_FILE_LIST")) {
            uriList = getIntent().getExtras().getString("TEMP_UPLOAD_FILE_LIST");
        } else {
            // finish() does not return from onCreate. uriList stays null, so the check below also
            // finishes and the layout is never set.
            finish();
        }

        JottaLog.w("File onCreate>>>>>>>>>>> uriList--------->" + uriList);

        // When uriList is null the condition short-circuits and loginIfNeeded is not called. When
        // loginIfNeeded returns true, the activity finishes instead of showing the chooser; the
        // list is passed to that call.
        if (uriList == null || Utility.loginIfNeeded(this, true, uriList)) {
            finish();
        } else {
            setContentView(R.layout.upload_file_activity);
            setTitle(StringUtil.getString(R.string.uploading_file_title));
            startFolderChooser();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_upload);
    }

    /**
     * The network hooks do nothing here, but the base class still shows and dismisses the
     * no-connection dialog.
     */
    @Override
    protected void _onReConnected() {
    }

    @Override
    protected void _onDisconnected() {

    }

    public void activateSearch() {
    }

    public void hideSearch() {
    }

    private void startFolderChooser() {
        setTitle(StringUtil.getString(R.string.uploading_file_title));
        JottaLog.d("File startFolderChooser>>>>>>>>>>> uriList--------->" + uriList);

        // The stack must exist before the fragment's onActivityCreated reads its current folder;
        // creating it here, before the fragment is added, keeps that order.
        historyStack = new UploadBrowserHistoryStack(false);

        selectFolderBtn = (Button) findViewById(R.id.selectFolderUploadBtn);
        selectFolderBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uploads to whatever folder the stack points at now, then closes the activity
                // without waiting for the uploads to finish.
                String serverUploadFolder = historyStack.getCurrentFolderUrl();
                UploadFileActivity.this.handleSendMultipleFiles(Arrays.asList(uriList.split(";")), serverUploadFolder);
                UploadFileActivity.this.finish();
            }
        });
        // Starts disabled; enableOrDisableUploadButtton turns it on only once navigation reaches a
        // deep enough folder.
        selectFolderBtn.setEnabled(false);
        Button cancelSelectFolderBtn = (Button) findViewById(R.id.cancelUploadFolderSelectBtn);
        cancelSelectFolderBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        // After recreation the fragment manager restores the list fragment, so a new one is added
        // only when the container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.upload_fragment_container) == null) {
            JottaFileBrowserListFragment list = new JottaFileBrowserListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.upload_fragment_container, list).commit();
        }
    }

    private static void enableOrDisableUploadButtton() {
        // Counts the pieces of the split path, where the leading slash gives an empty first
        // element. "/u/Dev" splits into ["", u, Dev], length 3, so the button is disabled;
        // "/u/Dev/Folder" has length 4, so it is enabled.
        int numSlashes = historyStack.getCurrentFolderUrl().split("/").length;
        if (numSlashes > 3) {
            selectFolderBtn.setEnabled(true);
        } else {
            selectFolderBtn.setEnabled(false);
        }
    }

    /**
     * for serial execution of the upload db tasks
     */
    public static abstract class SerialChainedExecutor extends JottaAsyncTask<Void, Void, Boolean> {
        /**
         * One iterator is walked by the whole chain; each makeTask call takes the next path.
         */
        private Iterator<String> uploadPathIterator;
        private String serverUploadFolder;

        public SerialChainedExecutor(List<String> uploadPaths, String serverUploadFolder) {
            this.uploadPathIterator = uploadPaths.iterator();
            this.serverUploadFolder = serverUploadFolder;

        }

        /**
         * Returns null once the paths run out. Otherwise it returns a task whose onUpdated builds
         * and starts the next task, so the uploads are recorded strictly one after another.
         */
        private UpdateDbTask makeTask() {
            if (!uploadPathIterator.hasNext()) {
                return null;
            } else {
                return new UpdateDbTask(new SingleFileUploadFileItemInfo(uploadPathIterator.next(), serverUploadFolder)) {
                    @Override
                    protected void onUpdated() {
                        // make a new task
                        UpdateDbTask task = SerialChainedExecutor.this.makeTask();
                        // fire it if there is a new
                        if (task != null) {
                            task.execute((Void) null);
                        } else {
                            // if no new, we are done
                            SerialChainedExecutor.this.onDone();
                        }
                    }

                    @Override
                    protected void onUpdateFail(Exception e) {
                        // A failure ends the chain: no next task is made, the remaining paths are
                        // not processed, and onDone is not called.
                        SerialChainedExecutor.this.onFail(e);
                    }
                };
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only the first task starts here, and true is returned at once, before the chain
            // finishes. With an empty list no task starts and onDone is never reached.
            UpdateDbTask t = makeTask();
            if (t != null) {
                t.execute((Void) null);
            }
            return true;
        }

        protected abstract void onFail(Exception e);

        protected abstract void onDone();
    }

    /**
     * The file of a shared URI. A content URI (a gallery picture, a document) names no file: its
     * bytes are copied to a file of its display name in the external cache folder, outside the
     * app's data folder, and that file is uploaded.
     */
    private String getFilePath(Uri uri) {
        // A non-content URI, such as a file URI, already carries a path, which is returned as it
        // is.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        try {
            cursor.moveToFirst();
            // getName keeps only the last segment of the display name, so the copy lands directly
            // in the external cache folder. A later share with the same name overwrites the
            // earlier copy.
            File file = new File(getExternalCacheDir(), new File(cursor.getString(0)).getName());
            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), file);
            return file.getPath();
        } catch (IOException e) {
            JottaLog.ex(e);
            // On a copy failure the result is null; for a single share, uriList then stays null
            // and onCreate finishes the activity.
            return null;
        } finally {
            cursor.close();
        }
    }

    private boolean isInsideAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            // Both paths are canonicalized, so a path written with .. segments or through a link
            // is compared by where it really points.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            // The separator suffix rules out bare prefix matches: with dataDir /data/data/app, the
            // path /data/data/app/files/x matches, but /data/data/app2/x does not.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            JottaLog.ex(e);
            // If either path cannot be resolved, the file is treated as inside the data folder and
            // skipped.
            return true;
        }
    }

    /**
     * Called by the select button with the split path list. Files that pass the filter go to a new
     * chain, which marks UPLOADS as changed once every file has been recorded.
     */
    void handleSendMultipleFiles(List<String> urlStrings, String serverUploadFolder) {
        List<String> uploadPaths = new ArrayList<String>();
        for (String urlString : urlStrings) {
            if (isInsideAppDataDir(urlString)) {
                JottaLog.w("Skipping app data file>>>>>>>>>>> " + urlString);
            } else {
                uploadPaths.add(urlString);
            }
        }
        new SerialChainedExecutor(uploadPaths, serverUploadFolder) {
            @Override
            protected void onDone() {
                SyncQueueNotifierService.notifyDataTypeChanged(SyncType.UPLOADS);
            }

            @Override
            protected void onFail(Exception e) {
                JottaLog.ex(e);
            }
        }.execute((Void) null);
    }

    /**
     * Loads a folder and filters the result of the parent class to remove
     * non-uploadable items from the result.
     */
    public abstract class GotoFolder extends BetterGetFolderTask3 {
        protected GotoFolder(String url) {
            super(url);
        }

        @Override
        public void onResultReady(List<UploadListItem> result) {
            // The progress dialog shown in onPreExecute is dismissed on both the success and the
            // failure path.
            JottaProgressDialog.dismissDialog();
            // An empty result sets the empty-folder text, but only if the fragment is still alive.
            if (result.size() == 0) {
                JottaFileBrowserListFragment jottaFileBrowserListFragment = weakFbListFragRef.get();
                if (jottaFileBrowserListFragment != null) {
                    jottaFileBrowserListFragment.setEmptyText(StringUtil.getString(R.string.folder_empty));
                }
            }
            if (adapterFileBrowserList != null) {
                adapterFileBrowserList.updateItemInfoList(result);
            }
            // onDoneLoading runs only after a successful load, so the callers move the history
            // stack only once the new folder is on screen.
            onDoneLoading(result);
        }

        @Override
        public void onFail(Exception e) {
            JottaLog.ex(e);
            // onDoneLoading is not called on failure, so the history stack and the upload button
            // stay on the previous folder.
            JottaProgressDialog.dismissDialog();
        }

        @Override
        protected void onPreExecute() {
            JottaProgressDialog.show(UploadFileActivity.this);
            super.onPreExecute();
        }

        /**
         * Removes devices that are not uploadable, and adds a "Go Back to parent" item
         * when not on the top level.
         */
        @Override
        public List<UploadListItem> filterResult(List<UploadListItem> resultList) {
            List<UploadListItem> filteredItems = new ArrayList<UploadListItem>();

            JottaLog.eee("historyStack.getCurrentFolderUrl()>>>>>>>>>>>FOL>" + historyStack.getCurrentFolderUrl());
            JottaLog.eee("historyStack.getCurrentFolderUrl()>>>>>>>>>>>LEN>" + historyStack.getCurrentFolderUrl().split("/").length);

            boolean weAreOnLevel0 = false;

            if (resultList.size() > 0) {
                for (UploadListItem uploadListItem : resultList) {
                    JottaLog.eee("uploadListItem.title>>>>>>>>>>>>>>>>" + uploadListItem.title);

                    // Device entries show up only in the listing of the /username root, so finding
                    // any one marks this listing as the top level.
                    if (uploadListItem instanceof DeviceInfo) {
                        // we are on an item that belong to url: /username
                        weAreOnLevel0 = true;
                        DeviceInfo deviceInfoItem = (DeviceInfo) uploadListItem;
                        if (deviceInfoItem.isUploadableDevice()) {
                            JottaLog.eee("deviceInfoItem.title>>>>>>>>>>>>>>>>" + deviceInfoItem.title);

                            filteredItems.add(uploadListItem);
                        }
                    } else { // We leave the rest of the item UNTOUCHED, like folder, file, client etc..
                        filteredItems.add(uploadListItem);
                    }

                }
            }

            // Below the root, a back item is inserted at position 0 for onListItemClick to
            // navigate up; an empty resultList still gets this item here.
            if (!weAreOnLevel0) {
                // add button for moving back in browse
                BrowseBackButtonFileItem browseBackToParentButton = new BrowseBackButtonFileItem();
                filteredItems.add(0, browseBackToParentButton);
            }

            return filteredItems;
        }

        public abstract void onDoneLoading(List<UploadListItem> result);
    }

    public static class JottaFileBrowserListFragment extends ListFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Create an empty adapter we will use to display the loaded data.
            adapterFileBrowserList = new FileBrowserListItemAdapter(getActivity(), R.layout.row, new ArrayList<UploadListItem>(), null);
            setListAdapter(adapterFileBrowserList);
            // The default text when list is empty
            setEmptyText("");

            weakFbListFragRef = new WeakReference<JottaFileBrowserListFragment>(this);

            getListView().setFastScrollEnabled(true);

            // initially load the current folder
            ((UploadFileActivity) getActivity()).new GotoFolder(historyStack.getCurrentFolderUrl()) {
                @Override
                public void onDoneLoading(List<UploadListItem> result) {

                }
            }.execute();

        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            UploadListItem listItem = adapterFileBrowserList.getItem(position);

            // Folders, devices and mount points lead down a level and the back item leads up; a
            // click on a file or any other item does nothing.
            if (listItem.type.equals(UploadListItem.ItemType.FOLDER) ||
                    listItem.type.equals(UploadListItem.ItemType.DEVICE) ||
                    listItem.type.equals(UploadListItem.ItemType.MOUNTPOINT)) {
                ((UploadFileActivity) getActivity()).goForward(listItem);
            } else if (listItem.type.equals(UploadListItem.ItemType.BROWSE_BACK_TO_PARENT_BUTTON)) {
                // go back
                ((UploadFileActivity) getActivity()).goBack();
            }

        }

    }

    private void goForward(final UploadListItem selectedItem) {
        // The target URL is worked out from the item before loading; the stack itself moves only
        // in onDoneLoading, after the folder has loaded.
        String forwardUrl = historyStack.getForwardUrlFromItem(selectedItem);

        new GotoFolder(forwardUrl) {
            @Override
            public void onDoneLoading(List<UploadListItem> result) {
                if (historyStack != null) {
                    historyStack.goForwardOnePath(selectedItem);

                    enableOrDisableUploadButtton();
                }
            }
        }
                .execute();

    }

    private void goBack() {
        // Loads the parent URL first and pops the stack only once that load succeeds.
        new GotoFolder(historyStack.getParentUrl()) {
            @Override
            public void onDoneLoading(List<UploadListItem> result) {
                if (historyStack != null) {
                    historyStack.goBackOne();
                    enableOrDisableUploadButtton();
                }
            }
        }
                .execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves the whole chooser instead of going up a folder; the back item in the
        // list handles upward navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final class UploadBrowserHistoryStack extends BrowserHistoryStack {
        private UploadBrowserHistoryStack(boolean saveLastPath) {
            super(saveLastPath);
        }

        @Override
        public String getInitPath() {
            // Browsing starts at "/" plus the username, e.g. /u for user u.
            // enableOrDisableUploadButtton measures the folder depth from this root.
            final String username = SettingManager.getInstance().getUsername();
            final String initPath = "/" + username;
            JottaLog.w("File getInitPath>>>>>>>>>>> initPath--------->" + initPath);
            return initPath;
        }
    }

}
