/*
 * Shows a remote folder listing in a list fragment, lets the user move through folders, search,
 * and act on files. onCreate sets up the shared thumbnail fetcher and a BrowserHistoryStack and
 * adds the fragment. The fragment's onActivityCreated builds the adapter, hooks up the list
 * listeners and loads the current folder. Each onResume rebuilds the stack from the stored browse
 * path and reloads. Every folder load runs as a GotoFolder task that fills the adapter and only
 * then moves the stack through its onDoneLoading hook. Static weak references let the fragment and
 * static callers reach the current activity and fragment.
 */
package com.elnebex.android.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterGetFolderTask3;
import com.elnebex.android.client.communicate.httptask.BetterHttpDeleteFileTask;
import com.elnebex.android.client.communicate.httptask.BetterHttpRestoreFileTask;
import com.elnebex.android.client.communicate.httptask.BetterSearchTask;
import com.elnebex.android.client.communicate.httptask.CheckFileExistLocally;
import com.elnebex.android.client.communicate.httptask.MakeShareLinkTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileBrowserListItemAdapter;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.data.UploadListItem.ItemType;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.file.BrowsePictureFolder;
import com.elnebex.android.client.file.FileManipulation;
import com.elnebex.android.client.file.OpenFileWithApps;
import com.elnebex.android.client.file.SendShareLinkFileManipulation;
import com.elnebex.android.client.filebrowser.BrowserHistoryStack;
import com.elnebex.android.client.filebrowser.ImageCache;
import com.elnebex.android.client.filebrowser.ImageFetcher;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.setting.SettingsActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.ActionDialogBuilder;
import com.elnebex.android.client.utility.ActionDialogBuilder.FileAction;
import com.elnebex.android.client.utility.ActionDialogBuilder.FileActionWrapper;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Every navigation step here is asynchronous. The list, the title and historyStack are changed by
 * task callbacks, not when the user taps.
 */
public final class FileBrowserListActivity extends SuperFragment {

	/**
	 * True while search results fill the list as one extra stack level. startSearchTask sets it
	 * and the search view's close listener clears it.
	 */
	protected boolean searchIsShowing = false;
	/**
	 * Created by the fragment in onActivityCreated, so it is null before that.
	 * updateViewAdapterData checks for that.
	 */
	public FileBrowserListItemAdapter adapterFileBrowserList;
	/**
	 * The last non-null list pushed into the adapter. It is cleared in onDestroy.
	 */
	public List<UploadListItem> currentFolderItems = null;
	/**
	 * Rebuilt in onCreate and on each onResume and set to null in onDestroy. It also stays null
	 * when login was needed, which is why most callers check it first.
	 */
	private BrowserHistoryStack historyStack;
	/**
	 * Only assigned in onCreateOptionsMenu. The home-button branch of onOptionsItemSelected uses
	 * it without a null check.
	 */
	private SearchView searchView;
	/**
	 * Replaced by the fragment in onActivityCreated. Until then get() returns null and GotoFolder
	 * skips setting the empty text.
	 */
	public static WeakReference<JottaFileBrowserListFragment> weakFbListFragRef = new WeakReference<JottaFileBrowserListFragment>(null);
	/**
	 * Static so the fragment's adapter and scroll listener can use it. It is also published as
	 * Configuration.thumbCache and set to null in onDestroy.
	 */
	private static ImageFetcher mImageFetcher;

	/**
	 * Read by finishOff and by the fragment's click handlers to reach the activity that is live.
	 */
	public static WeakReference<FileBrowserListActivity> weakRefSelf = new WeakReference<FileBrowserListActivity>(null);

	/**
	 * Connection-state hooks required by SuperFragment. This screen does nothing on reconnect or
	 * disconnect.
	 */
	@Override
	protected void _onReConnected() {
	}

	@Override
	protected void _onDisconnected() {
	}

	/**
	 * Prepares the configuration and the database. onCreate calls it before the layout is
	 * inflated, and only when no login was started.
	 */
	private void initApp() {
		Configuration.prepareConfiguration(this);
		DataAccess.getInstance().initializeDatabase(this);
		DataAccess.getInstance().initializeDatabase(MyApplicationAbstract.getAppContext());
	}

	/**
	 * Acts only when the starting intent carries the extra. The posted runnable removes the extra
	 * before showing the dialog, so a later onResume with the same intent does not show it again.
	 */
	private void showNoMoreSpaceDialogFromExtra() {
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("SHOW_NO_MORE_SPACE_DIALOG") != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					FileBrowserListActivity.this.getIntent().removeExtra("SHOW_NO_MORE_SPACE_DIALOG");
					SuperActivity.showNoMoreSpaceDialog(FileBrowserListActivity.this);
				}
			});
		}
	}

	/**
	 * While a restore is running, the user is sent to RestoreActivity and this activity finishes.
	 */
	private void gotoRestoreActivityIfOngoingRestore() {
		if (Configuration.isRestoring()) {
			Intent myIntent = new Intent(this, RestoreActivity.class);
			startActivity(myIntent);
			this.finish();
		}
	}

	/**
	 * Only applies when the intent carries IS_BACK_FROM_TOP. A running sync service takes
	 * precedence over a running restore service, and either redirect finishes this activity.
	 */
	private void checkAndChangeToActiveSyncActivity() {
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("IS_BACK_FROM_TOP") != null) {
			if (SyncronizeService2.isServiceRunning()) {
				Intent myIntent = new Intent(this, SyncronizeActivity.class);
				startActivity(myIntent);
				this.finish();
			} else if (RestoreService.isServiceRunning()) {
				Intent myIntent = new Intent(this, RestoreActivity.class);
				startActivity(myIntent);
				this.finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		JottaLog.e("onDestroy!");
		// Drops the navigation state and the static fetcher. With mImageFetcher null, the
		// fragment's scroll listener stops calling setPauseWork.
		if (historyStack != null) {
			historyStack.clear();
		}
		historyStack = null;
		mImageFetcher = null;
		currentFolderItems = null;

		// Closes any progress dialog that a still-running task left on screen before the activity
		// goes away.
		JottaProgressDialog.dismissDialog();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.registerScreenView(R.string.analytics_screen_start);
		JottaLog.e("onResume!");
		// The resumed instance becomes the target of finishOff and of the fragment's callbacks, also
		// while a newer, destroyed instance is not yet collected.
		if (weakRefSelf.get() != this) {
			weakRefSelf = new WeakReference<FileBrowserListActivity>(this);
		}

		// When loginIfNeeded returns true, nothing below runs and the list keeps its current
		// content.
		if (!Utility.loginIfNeeded(this)) {
			checkAndChangeToActiveSyncActivity();
			gotoRestoreActivityIfOngoingRestore();
			
			showNoMoreSpaceDialogFromExtra();
			
			// By default, browsing resumes at the last path stored in the settings.
			String startPath = SettingManager.getInstance().getLatestBrowsePath();
			Log.d("FileBrowserListActivity", "startPath: " + startPath);
			// -1 means no single-file upload is pending. Otherwise the start path becomes the
			// user's latest-items listing, sorted by update time descending with paging first=0
			// and max=25. The marker is then reset so this redirect happens once.
			if (SyncronizeService2._lastSingleFileUpload != -1) {
				String username = SettingManager.getInstance().getUsername();
				startPath = "/" + username + "/Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true";
				SyncronizeService2._lastSingleFileUpload = -1;
			}
			// A fresh stack on every resume, so any depth reached before pausing is dropped and
			// browsing restarts at startPath.
			historyStack = new BrowserHistoryStack(startPath, true);
			// On the first start the fragment's onActivityCreated also calls initLoadRoot, so the
			// current folder can be requested by both paths.
			initLoadRoot();
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		JottaLog.e("onRestart!");

		if (Utility.loginIfNeeded(this)) {
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JottaLog.e("onCreate!");
		super.onCreate(null);
		// Published right away so finishOff and the fragment reach this instance even before
		// onResume runs.
		weakRefSelf = new WeakReference<FileBrowserListActivity>(this);

		// When a login is started, none of the setup below runs. The layout, the fetcher,
		// historyStack and the fragment then stay unset.
		if (!Utility.loginIfNeeded(this)) {


			gotoRestoreActivityIfOngoingRestore();

			showWizardIfNotShown();

			initApp();

			setContentView(R.layout.activity_file_browser_list);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayUseLogoEnabled(true);
                ab.setDisplayShowTitleEnabled(true);
                ab.setDisplayHomeAsUpEnabled(false);
            }

			final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(MyApplicationAbstract.getAppContext(), "thumbs_cache");
			cacheParams.setMemCacheSizePercent(MyApplicationAbstract.getAppContext(), 0.25f); // Set memory cache to 25% of app memory

			// Built on the application context so the cache outlives this activity. Any existing
			// fetcher in the static field is replaced.
			mImageFetcher = new ImageFetcher(MyApplicationAbstract.getAppContext(), 90);
			mImageFetcher.setLoadingImage(R.drawable.picture);
			mImageFetcher.setImageFadeIn(true);
			mImageFetcher.addImageCache(cacheParams);

			// Makes the same fetcher and cache reachable from code that only sees Configuration.
			Configuration.thumbCache = mImageFetcher;

			String startPath = SettingManager.getInstance().getLatestBrowsePath();
			historyStack = new BrowserHistoryStack(startPath, true);

			// The fragment is added only when this lookup finds none, which avoids stacking a
			// second list on top of the first.
			if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
				final JottaFileBrowserListFragment list = new JottaFileBrowserListFragment(this);
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, list).commit();
			}
		}

	}

	/**
	 * The first-start flag is cleared before the wizard is launched, so coming back from the
	 * wizard does not open it again.
	 */
	private void showWizardIfNotShown() {

		if (SettingManager.getInstance().isFirstStartup()) {
			SettingManager.getInstance().setFirstStartup(false);
			startActivity(new Intent(this, WizardActivity.class));
		}

	}

	/**
	 * Pictures open at once through BrowsePictureFolder. getLocalPathOfItem may throw
	 * StorageMediaErrorException to the caller, onListItemClick. Other files first run an async
	 * local-existence check. A local copy opens with apps. A missing one is compared with free
	 * space, and for example 50 MB against 20 MB free shows the space dialog, while a file that
	 * fits downloads and then opens.
	 */
	private void doOnFileSingleClick(final AbstractFileItemInfo fileInfo) throws StorageMediaErrorException {
		ItemType typeOfFile = fileInfo.type;

		if (ItemType.PICTURE.equals(typeOfFile)) {
			FileManipulation fileManipulation = new BrowsePictureFolder(FileBrowserListActivity.this, fileInfo, fileInfo.getLocalPathOfItem());
			fileManipulation.doAction();
		} else {

			CheckFileExistLocally downloadFilePreProcessingTask = new CheckFileExistLocally(fileInfo) {
				@Override
				public void onResultReady(final Boolean existsLocally) {
					if (!existsLocally) {
						if (fileInfo.fileSize > SettingManager.getInstance().getLocalFreeSpace()) {// not enought available space
							showNotEnoughFreeSpaceDialog(fileInfo, true);
						} else {
							downloadFileFromServer(fileInfo, true);
						}
					} else {
						FileManipulation fileManipulation = new OpenFileWithApps(FileBrowserListActivity.this, fileInfo, fileInfo.getLocalPathOfItemIgnoreStorageError());
						fileManipulation.doAction();
					}
				}

				@Override
				public void onFail(Exception e) {
					JottaLog.ex(e);
					Utility.getAlertDialog(FileBrowserListActivity.this, StringUtil.getString(R.string.something_wrong)).show();
					;

				}
			};
			downloadFilePreProcessingTask.execute((Void) null);
		}

	}

	/**
	 * A null result is ignored, so the previous list and currentFolderItems stay on screen.
	 */
	private void updateViewAdapterData(List<UploadListItem> items) {
		if (items != null) {
			currentFolderItems = items;
			if (adapterFileBrowserList != null) {
				adapterFileBrowserList.updateItemInfoList(items);
			}
		}
	}

    /**
     * The up arrow and home button are enabled only below the home level. Nothing changes while
     * historyStack is null.
     */
    public void setHomeButtonState() {

        if (historyStack != null) {
            ActionBar ab = getSupportActionBar();
            if (historyStack.isAtHome() && ab != null) {
                ab.setHomeButtonEnabled(false);
                ab.setDisplayHomeAsUpEnabled(false);
            } else if (ab != null) {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

    }

	/**
	 * Reloads the folder at the top of the stack without moving the stack, because onDoneLoading
	 * is empty. It does nothing when the stack is null.
	 */
	public void initLoadRoot() {
		if (historyStack != null) {
			new GotoFolder(historyStack.getCurrentFolderUrl()) {
				public void onDoneLoading(List<UploadListItem> result) {
				}
			}.execute();
		}
	}

	/**
	 * Used after restore and delete to show the server's new state. Unlike initLoadRoot it does
	 * not check historyStack for null.
	 */
	private void reloadCurrentPath() {
		new GotoFolder(historyStack.getCurrentFolderUrl()) {
			public void onDoneLoading(List<UploadListItem> result) {
			}
		}.execute();
	}

	/**
	 * The title changes right away, but the stack only advances in onDoneLoading, that is after a
	 * result arrives. On failure the stack stays where it was while the title already shows the
	 * child.
	 */
	private void goForward(final UploadListItem selectedItem) {
		// Go forward a level
		setTitle(selectedItem.title);
		new GotoFolder(historyStack.getForwardUrlFromItem(selectedItem)) {
			public void onDoneLoading(List<UploadListItem> result) {
				if (historyStack != null) {
					historyStack.goForwardOnePath(selectedItem);
				}
			}
		}.execute();
	}

	/**
	 * The parent title is the text after the last slash, so a parent URL ending in "/Docs/Work"
	 * gives "Work". The stack is popped only after the parent loads, and back at home the title
	 * becomes the app name.
	 */
	private void goBack() {
		// Go back a level
		String parentUrl = historyStack.getParentUrl();
		String parentTitle = parentUrl.substring(parentUrl.lastIndexOf('/') + 1);
		setTitle(parentTitle);
		new GotoFolder(parentUrl) {
			public void onDoneLoading(List<UploadListItem> result) {
				if (historyStack != null) {
					historyStack.goBackOne();
					if (historyStack.isAtHome()) {
						setTitle(getString(R.string.app_name));
					}
				}
			}
		}.execute();
	}

	/**
	 * On a result: close the progress dialog, set the empty text when there are no items, fill the
	 * adapter, run the subclass hook that moves the stack, and then update the home button so it
	 * reflects the moved stack. On failure only the dialog closes, and the list and stack stay
	 * unchanged.
	 */
	public abstract class GotoFolder extends BetterGetFolderTask3 {

		protected GotoFolder(String url) {
			super(url);
		}

		@Override
		public void onResultReady(List<UploadListItem> result) {
			JottaProgressDialog.dismissDialog();

			// The empty text shows only when the list is empty, so setting it for every empty
			// result is enough.
			if (result.size() == 0) {
				JottaFileBrowserListFragment jottaFileBrowserListFragment = weakFbListFragRef.get();
				if (jottaFileBrowserListFragment != null) {
					jottaFileBrowserListFragment.setEmptyText(StringUtil.getString(R.string.folder_empty));
				}
			}

			FileBrowserListActivity.this.updateViewAdapterData(result);
			onDoneLoading(result);
            FileBrowserListActivity.this.setHomeButtonState();

		}

		// must be implemented for doing proper action when loading a folder is done
		public abstract void onDoneLoading(List<UploadListItem> result);

		@Override
		public void onFail(Exception e) {
			JottaLog.ex(e);
			JottaProgressDialog.dismissDialog();
		}

		@Override
		protected void onPreExecute() {
			JottaProgressDialog.show(FileBrowserListActivity.this);
			super.onPreExecute();
		}

	}

	/**
	 * Back walks up one folder at a time. Only at the home level does it leave the activity.
	 */
	@Override
	public void onBackPressed() {
		if (historyStack != null && !historyStack.isAtHome()) {
			goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds the base path that searches run under. It throws IllegalStateException when no
	 * username is stored.
	 */
	private String getBasePath() {
		final String username = SettingManager.getInstance().getUsername();
		assert username != null;
		if (StringUtil.isEmpty(username)) {
			throw new IllegalStateException("Cant call getBasePath when username is not set!");
		}
		return "https://jfs.elnebex.com/jfs/" + username;
	}

	/**
	 * Queries shorter than three characters after trimming are only logged. For example "ab "
	 * trims to "ab" of length 2, so no search starts and the user sees nothing.
	 */
	private void startSearchTask(final String searchText) {
		if (searchText.trim().length() < 3) {
			JottaLog.ee("---------------- ERROR search LENGTH < 3 !!!!");
		} else {
			(new BetterSearchTask(getBasePath(), searchText, null) {

				protected void onPreExecute() {
					JottaProgressDialog.show(FileBrowserListActivity.this);
					super.onPreExecute();
				}

				public void onResultReady(final List<UploadListItem> result) {
					JottaProgressDialog.dismissDialog();
					if (result.size() > 0) {
						// Search results are treated as one extra level on the stack. The search
						// close listener and the home button can then leave them with a normal
						// goBack(). A second search replaces the shown results in the same level.
						if (!searchIsShowing) {
							historyStack.appendFolderToStack("Jotta", false);
						}
						updateViewAdapterData(result);
						searchIsShowing = true;
					} else {
						// With no results the stack and searchIsShowing stay as they were, so the
						// folder on screen remains.
						Utility.getAlertDialog(FileBrowserListActivity.this, "No files found!").show();
					}
				}

				@Override
				public void onFail(Exception e) {
					JottaLog.ex(e);
					JottaProgressDialog.dismissDialog();
				}
			}).execute();
		}
	}

	/**
	 * Lists the actions ActionDialogBuilder offers for this item. The picked wrapper's action goes
	 * to doAction together with the same item.
	 */
	private void showFileManipulateDialog(final UploadListItem fileInfo) {
		final ArrayAdapter<FileActionWrapper> actionsArrayAdapter = ActionDialogBuilder.geActionDialogAdapter(this, android.R.layout.select_dialog_item, fileInfo);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringUtil.getString(R.string.choose_file_action_dialog_title));
		builder.setAdapter(actionsArrayAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doAction(actionsArrayAdapter.getItem(which).action, fileInfo);
			}
		});
		AlertDialog alert = builder.create();

		Utility.showDialogSafe(alert);
	}

	/**
	 * SOFT_DELETE and HARD_DELETE take the same path, and the confirmation dialog picks its
	 * wording from isInTrash. OPEN uses the local path without the existence check, while DOWNLOAD
	 * checks first. The casts assume file-only actions are only offered for file items.
	 */
	private void doAction(FileAction fileManipulationType, UploadListItem fileInfo) {
		switch (fileManipulationType) {
		case RESTORE_FROM_TRASH:
			restoreFromTrash(fileInfo);
			break;
		case SOFT_DELETE:
			softDeleteOnServer(fileInfo);
			break;
		case HARD_DELETE:
			softDeleteOnServer(fileInfo);
			break;
		case EMAIL:
			makeShareLinkFromFile((AbstractFileItemInfo) fileInfo);
			break;
		case OPEN:
			final AbstractFileItemInfo file = (AbstractFileItemInfo) fileInfo;
			if (file.type.equals(ItemType.PICTURE)) {
				FileManipulation fileManipulation = new BrowsePictureFolder(this, file, file.getLocalPathOfItemIgnoreStorageError());
				fileManipulation.doAction();
			} else {
				FileManipulation fileManipulation = new OpenFileWithApps(this, file, file.getLocalPathOfItemIgnoreStorageError());
				fileManipulation.doAction();
			}
			break;
		case DOWNLOAD:
			downloadFileOnly((AbstractFileItemInfo) fileInfo);
			break;
		}
	}

	/**
	 * After the server restores the item, a toast that names it a folder or a file is shown and
	 * the current folder reloads so the item drops out of the list.
	 */
	private void restoreFromTrash(final UploadListItem fileInfo) {
		final BetterHttpRestoreFileTask restoreFileTask = new BetterHttpRestoreFileTask(fileInfo) {

			@Override
			public void onResultReady(final Boolean restored) {

				final boolean isFolder = fileInfo instanceof FolderInfo;
				Toast.makeText(FileBrowserListActivity.this, isFolder ? StringUtil.getString(R.string.folder_was_restored_toast_msg) : StringUtil.getString(R.string.file_was_restored_toast_msg), Toast.LENGTH_LONG)
						.show();
				reloadCurrentPath();
			}

			@Override
			public void onFail(Exception e) {
				JottaLog.ex(e);
				Utility.getAlertDialog(FileBrowserListActivity.this, StringUtil.getString(R.string.something_wrong)).show();
				;

			}
		};

		restoreFileTask.execute((Void) null);

	}

	/**
	 * Same checks as a single click, but the file is never opened. An existing local copy only
	 * produces a message.
	 */
	private void downloadFileOnly(final AbstractFileItemInfo fileInfo) {
		CheckFileExistLocally downloadFilePreProcessingTask = new CheckFileExistLocally(fileInfo) {
			@Override
			public void onResultReady(final Boolean existsLocally) {
				if (!existsLocally) {
					if (fileInfo.fileSize > SettingManager.getInstance().getLocalFreeSpace()) {// not enought available space
						showNotEnoughFreeSpaceDialog(fileInfo, false);
					} else {
						downloadFileFromServer(fileInfo, false);
					}
				} else {
					Utility.getAlertDialog(FileBrowserListActivity.this, StringUtil.getString(R.string.file_already_exists)).show();
				}
			}

			@Override
			public void onFail(Exception e) {
				JottaLog.ex(e);
				Utility.getAlertDialog(FileBrowserListActivity.this, StringUtil.getString(R.string.something_wrong)).show();
				;
			}
		};
		downloadFilePreProcessingTask.execute((Void) null);
	}

	/**
	 * Every delete goes through the confirmation dialog first.
	 */
	private void softDeleteOnServer(final UploadListItem fileInfo) {

			_showDeleteFileDialog(this, fileInfo);
	}

	private void _showDeleteFileDialog(final Context context, final UploadListItem item) {
		// The dialog cannot be cancelled with back. Only OK, which starts the deletion, or Cancel
		// closes it. An item in the trash is deleted for good, so the dialog says so.
		new AlertDialog.Builder(context).setTitle(StringUtil.getString(item.isInTrash() ? R.string.hard_delete_file_dialog_title : R.string.soft_delete_file_dialog_title))
				.setMessage(StringUtil.getString(item.isInTrash() ? R.string.hard_delete_file_dialog_msg : R.string.soft_delete_file_dialog_msg)).setCancelable(false)
				.setPositiveButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						_softDeleteFileOnServer(item);
					}
				}).setNegativeButton(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// simply hide dialog
					}
				}).show();
	}

	/**
	 * The task reports whether the server deleted the item for good. That result, not the dialog,
	 * picks the toast wording, and the folder then reloads.
	 */
	private void _softDeleteFileOnServer(final UploadListItem fileInfo) {
		final BetterHttpDeleteFileTask softDeleteFileOnServerTask = new BetterHttpDeleteFileTask(fileInfo, false) {

			@Override
			public void onResultReady(final Boolean isHardDelete) {

				final boolean isFolder = fileInfo instanceof FolderInfo;
				final String unitString = isFolder ? StringUtil.getString(R.string.folder) : StringUtil.getString(R.string.file);
				Toast.makeText(FileBrowserListActivity.this, isHardDelete ? unitString + " " + StringUtil.getString(R.string.was_hard_deleted) : unitString + " " + StringUtil.getString(R.string.was_soft_deleted),
						Toast.LENGTH_LONG).show();
				reloadCurrentPath();

			}

			@Override
			public void onFail(Exception e) {
				JottaLog.ex(e);
				Utility.getAlertDialog(FileBrowserListActivity.this, StringUtil.getString(R.string.something_wrong)).show();
			}
		};

		softDeleteFileOnServerTask.execute((Void) null);
	}

	/**
	 * The progress dialog stays up until the link code arrives or the task fails. The code goes to
	 * SendShareLinkFileManipulation to be sent.
	 */
	private void makeShareLinkFromFile(final AbstractFileItemInfo fileInfo) {
		MakeShareLinkTask makeShareLinkTask = new MakeShareLinkTask(fileInfo) {
			protected void onPreExecute() {
				JottaProgressDialog.show(FileBrowserListActivity.this);
			}

			public void onResultReady(String publicLinkCode) {
				JottaProgressDialog.dismissDialog();
				FileManipulation fileManipulation = new SendShareLinkFileManipulation(FileBrowserListActivity.this, publicLinkCode);
				fileManipulation.doAction();
			}

			@Override
			public void onFail(Exception e) {
				JottaProgressDialog.dismissDialog();
				JottaLog.ex(e);
				Utility.getAlertDialog(FileBrowserListActivity.this, StringUtil.getString(R.string.shareing_failed)).show();
			}
		};
		makeShareLinkTask.execute();
	}

	/**
	 * Downloads to fileInfo.localPath. onProcessResultFile returns the path unchanged. On success
	 * the media scanner is told about the file, and then the file opens by type or a message shows
	 * where it was saved.
	 */
	private void downloadFileFromServer(final AbstractFileItemInfo fileInfo, final boolean openAfterDownload) {
		String filePath = fileInfo.localPath;
		long fileSize = fileInfo.fileSize;

		BetterDownloadFileTask downloadFileTask = new BetterDownloadFileTask(filePath, fileSize) {

			protected void onPreExecute() {
				JottaProgressDialog.show(FileBrowserListActivity.this);
			}

			@Override
			protected String onProcessResultFile(String absolutePath) throws PostProcessResultException {
				return absolutePath;
			}

			public void onResultReady(final String result) {
				JottaProgressDialog.dismissDialog();

				// Update media scanner so that new file shows up
				MyApplicationAbstract.scanExternalMediaUri(FileBrowserListActivity.this, fileInfo.getLocalPathOfItemIgnoreStorageError(), null);

				if (openAfterDownload) {
					if (fileInfo.type.equals(ItemType.PICTURE)) {
						FileManipulation browsePicture = new BrowsePictureFolder(FileBrowserListActivity.this, fileInfo, fileInfo.getLocalPathOfItemIgnoreStorageError());
						browsePicture.doAction();
					} else {
						FileManipulation openFileWithApps = new OpenFileWithApps(FileBrowserListActivity.this, fileInfo, fileInfo.getLocalPathOfItemIgnoreStorageError());
						openFileWithApps.doAction();
					}
				} else {
					String downloadString = String.format(StringUtil.getString(R.string.download_successfully), fileInfo.getLocalPathOfItemIgnoreStorageError());
					Utility.getAlertDialog(FileBrowserListActivity.this, downloadString).show();
				}

			}

			@Override
			public void onFail(Exception e) {
				JottaProgressDialog.dismissDialog();
				JottaLog.ex(e);
				Utility.getAlertDialog(FileBrowserListActivity.this, StringUtil.getString(R.string.download_failed)).show();
			}

		};

		downloadFileTask.execute();
	}

	/**
	 * Of the two choices, index 0 starts the download despite the space check, and index 1,
	 * cancel, only closes the dialog.
	 */
	private void showNotEnoughFreeSpaceDialog(final AbstractFileItemInfo itemInfo, final boolean openAfterDownload) {
		final String autoDelete = StringUtil.getString(R.string.auto_delete_free_space_dialog);
		final String cancel = StringUtil.getString(R.string.cancel_button);
		final CharSequence[] items = { autoDelete, cancel };

		AlertDialog.Builder builder = new AlertDialog.Builder(FileBrowserListActivity.this);
		builder.setTitle(StringUtil.getString(R.string.not_enough_free_space_dialog_header));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { // auto delete
					downloadFileFromServer(itemInfo, openAfterDownload);
				}
			}
		});
		AlertDialog alert = builder.create();
		Utility.showDialogSafe(alert);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// If the search view is open, home only collapses it. That fires the close listener, which
		// leaves search results. Otherwise home goes up one folder.
		if (itemId == android.R.id.home) {
			if (!searchView.isIconified()) {
				searchView.setIconified(true);
				setHomeButtonState();
			} else {
				goBack();
			}
		} else if (itemId == R.id.list_item_menu_backup) {
			Intent myIntent = new Intent(this, SyncronizeActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
		} else if (itemId == R.id.list_item_menu_restore) {
			Intent myIntent = new Intent(this, RestoreDeviceListActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
		} else if (itemId == R.id.list_item_menu_logout) {
			Utility.logOut(this);
		} else if (itemId == R.id.list_item_menu_setting) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (itemId == R.id.list_item_menu_photos) {
			startActivity(new Intent(this, PhotosActivity.class));
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource depends on the showPhotos bool. Both resources need a
		// list_item_menu_search item, because its action view is cast to SearchView here.
		int optionsMenuId = getResources().getBoolean(R.bool.showPhotos) ? R.menu.list_item_menu_photos : R.menu.list_item_menu_with_search;
		getMenuInflater().inflate(optionsMenuId, menu);

		MenuItem itemSearch = menu.findItem(R.id.list_item_menu_search);
		this.searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
		// Closing the search view leaves search results through goBack.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			public boolean onClose() {
				// goBack() is only called while search results are shown. The flag starts false,
				// is set only by a search with results and is cleared afterwards, so closing an
				// idle search view does not pop a real folder.
				if (searchIsShowing) {
					goBack();
				}
				searchIsShowing = false;
				// Returning false lets SearchView perform its default collapse.
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				startSearchTask(query);
				// Returning false keeps SearchView's default handling after the search task has
				// started.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the up arrow while the search field is open, so home can collapse it.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Finishes whichever instance weakRefSelf currently holds, if any is still reachable.
	 */
	public static void finishOff() {
		if (weakRefSelf.get() != null) {
			weakRefSelf.get().finish();
		}
	}

	/**
	 * Holds a direct parent reference from its constructor and uses it for the adapter, loading
	 * and folder navigation. Long-press and file clicks go through weakRefSelf instead.
	 */
	public static class JottaFileBrowserListFragment extends ListFragment {

		private FileBrowserListActivity parent;

		public JottaFileBrowserListFragment(FileBrowserListActivity fileBrowserListActivity) {
			parent = fileBrowserListActivity;
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Starts empty with the shared fetcher. It is stored on the parent so that GotoFolder
			// results reach this list.
			parent.adapterFileBrowserList = new FileBrowserListItemAdapter(this.getActivity(), R.layout.row, new ArrayList<UploadListItem>(),
					mImageFetcher);

			setListAdapter(parent.adapterFileBrowserList);
			setEmptyText("");

			// Registers this fragment so GotoFolder can set its empty text.
			weakFbListFragRef = new WeakReference<JottaFileBrowserListFragment>(this);
			ListView listView = getListView();
			listView.setFastScrollEnabled(true);

			final OnScrollListener listener = new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					if (mImageFetcher != null) {
						// Thumbnail loading pauses during a fling and resumes for touch scrolling
						// or when the list is idle.
						if (scrollState == SCROLL_STATE_FLING) {
							mImageFetcher.setPauseWork(true);
						} else {
							mImageFetcher.setPauseWork(false);
						}
					}
				}

				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			};

			listView.setOnScrollListener(listener);

			listView.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
					ListView lv = (ListView) adapterView;
					UploadListItem selectedItem = (UploadListItem) lv.getAdapter().getItem(pos);
					// The press is consumed only when an activity is reachable and the item has
					// actions. Otherwise false lets normal click handling go on.
					if (weakRefSelf.get() != null && ActionDialogBuilder.hasActions(selectedItem)) {
						weakRefSelf.get().showFileManipulateDialog(selectedItem);
						return true;
					}
					return false;
				}
			});

			// Loads the current folder now that the adapter exists to receive it.
			parent.initLoadRoot();

		}

		// from ListFragment
		@Override
		public void onListItemClick(final ListView l, final View v, final int position, final long id) {
			final UploadListItem selectedItem = parent.adapterFileBrowserList.getItem(position);

			// A device only records a screen view here and is then handled by the checks below
			// like any other item.
			if (selectedItem instanceof DeviceInfo) {
				DeviceInfo deviceInfo = (DeviceInfo) selectedItem;
				Analytics.registerScreenView(deviceInfo.getAnalyticsScreenName());
			}

			// If it is a file, then open it
			if (selectedItem instanceof AbstractFileItemInfo) {
				if (weakRefSelf.get() != null) {
					try {
						weakRefSelf.get().doOnFileSingleClick((AbstractFileItemInfo) selectedItem);
					} catch (StorageMediaErrorException e) {
						JottaLog.ex(e);
						Utility.getAlertDialog(weakRefSelf.get(), StringUtil.getString(R.string.something_wrong)).show();

					}
				}

			} else {
				// It must be a folder, so load children
				parent.goForward(selectedItem);
			}
		}

	}

}
