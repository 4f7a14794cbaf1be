/*
 * Tracks, per backup type, how many files are on the device and how many are uploaded, in one
 * static synchronized list of SyncTaskInfo shared by all callers. initSyncCounter starts one
 * LocalFilesCountTask per backup option, and each finished count either adds its entry or copies
 * fresh counts into the existing one. When an init pass has all entries, the list is sorted by
 * type order, the init flag is cleared and an "all tasks loaded" broadcast goes out. Upload events
 * move the uploaded counter within 0 and the total, then broadcast a per-type file event.
 */
package com.elnebex.android.client;

import android.content.Intent;

import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncCounterHolder {

	/**
	 * Set while an init pass is counting so repeated calls start no new tasks; it is cleared only
	 * in the init completion step, when all entries are loaded.
	 */
	private static AtomicBoolean initLock = new AtomicBoolean(false); // default unlocked

	/**
	 * Entries are matched by their type; lookups scan it in order and give null or -1 when a type
	 * isn't loaded yet.
	 */
	public static List<SyncTaskInfo> __loadedCountTasks = Collections.synchronizedList(new ArrayList<SyncTaskInfo>());

	/**
	 * background async task 
	 */
	public static void initSyncCounter() {
		if (! initLock.get()) {
			initLock.set(true);
			ArrayList<SyncTaskInfo> syncTaskInfos = new ArrayList<SyncTaskInfo>();

			syncTaskInfos.addAll(BackupUtil.getSyncOptions(SyncAction.BACKUP));

			for (SyncTaskInfo task : syncTaskInfos) {
				executeFolderCount(task, true);
			}
		}
	}

	public static boolean isAllInSync() {
		// While not every backup option has an entry, this starts loading and reports false. An
		// entry counts as synced when it is excluded or its uploaded count equals its total.
		if (allTasksLoaded())
			// The main thread adds to and sorts the list meanwhile; its lock keeps them out.
			synchronized (__loadedCountTasks) {
				for (SyncTaskInfo syncTaskInfo : __loadedCountTasks) {
					if (syncTaskInfo.include && syncTaskInfo.totalNumberOfFiles != syncTaskInfo.filesUploaded.get())
						return false;
				}
			}
		else {
			initSyncCounter();
			return false;
		}
		return true;
	}

	public static void reset() {
		__loadedCountTasks.clear();
	}

	public static boolean allTasksLoaded() {
		// Compares counts only, and getSyncOptions is called again on every check, so a change in
		// backup options changes what "all loaded" means.
		return __loadedCountTasks.size() == BackupUtil.getSyncOptions(SyncAction.BACKUP).size();
	}

	private static void executeFolderCount(SyncTaskInfo task, final boolean isInit) {
		LocalFilesCountTask countTask = new LocalFilesCountTask(task) {
			@Override
			protected void onPostExecute(Void result) {
				JottaLog.e("!!!onPostExecute!!!");
				// First result for a task adds it. A repeat result only copies both counts into
				// the entry of that type, so references held elsewhere see the new numbers.
				if (!__loadedCountTasks.contains(task)) {
					__loadedCountTasks.add(task);
				} else {
					SyncTaskInfo existingSyncInfo = getTaskOfTtype(task.type);
					existingSyncInfo.filesUploaded.set(task.filesUploaded.get());
					existingSyncInfo.totalNumberOfFiles = task.totalNumberOfFiles;
					// Only refreshes of an entry already in the list send a per-type loaded
					// broadcast; init results rely on the single broadcast below.
					if (! isInit) {
						Intent bi = new Intent("ACTION_SYNCRONIZE_TASKS_LOADED");
						bi.putExtra("ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY", task.type.toString());
						MyApplicationAbstract.getAppContext().sendBroadcast(bi);
					}
				}

				if (isInit && allTasksLoaded()) {
					Collections.sort(__loadedCountTasks, new Comparator<SyncTaskInfo>() {
						@Override
						public int compare(SyncTaskInfo lhs, SyncTaskInfo rhs) {
							// Sorts by descending order: types with order 1, 3, 2 end up as 3, 2,
							// 1.
							return lhs.type.order > rhs.type.order ? -1 : (lhs.type.order == rhs.type.order ? 0 : 1);
						}
					});
					initLock.set(false);
					Intent bi = new Intent("ACTION_SYNCRONIZE_TASKS_LOADED");
					bi.putExtra("ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY", "ACTION_ALL_TASKS_LOADED_KEY");
					MyApplicationAbstract.getAppContext().sendBroadcast(bi);
				}

			}
		};

		// Counting runs on the shared thread pool, so counts for several types can finish in any
		// order.
		countTask.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}

	public static void refreshAllTasks() {
		// Each refresh passes isInit false, so results update entries in place and the list is
		// neither sorted nor reloaded.
		for (SyncTaskInfo syncTaskInfo : __loadedCountTasks) {
			refreshItemCounts(syncTaskInfo.type);
		}
	}

	public static void refreshItemCounts(SyncType type) {
		final SyncTaskInfo syncTaskInfo = getTaskOfTtype(type);
		executeFolderCount(syncTaskInfo, false);
	}

	public static void incrementUploadedFiles(SyncType syncType) {
		if (JottaBackupPreferenceManager.isAutoStore(syncType)) {
			SyncTaskInfo syncTaskInfo = getTaskOfTtype(syncType);
			if (syncTaskInfo != null) {
				JottaLog.ee("incrementUploadedFiles  ------- syncTaskInfo.filesUploaded B>>>>>>>>" + syncTaskInfo.filesUploaded);
				int current = syncTaskInfo.filesUploaded.get();
				// Capped at the total: current 10 of total 10 stays 10 but still broadcasts. If
				// another thread changed the value between get and compareAndSet, the call repeats
				// with the newer value.
				if (!syncTaskInfo.filesUploaded.compareAndSet(current, Math.min(current + 1, syncTaskInfo.totalNumberOfFiles))) {
					incrementUploadedFiles(syncType);
				} else {
					triggerViewUpdate(syncType);
				}
				JottaLog.ee("incrementUploadedFiles  ------- syncTaskInfo.filesUploaded >>>>>>>>" + syncTaskInfo.filesUploaded);
			}
		}
	}

	public static void decrementUploadedFiles(SyncType syncType) {
		if (JottaBackupPreferenceManager.isAutoStore(syncType)) {
			SyncTaskInfo syncTaskInfo = getTaskOfTtype(syncType);
			if (syncTaskInfo != null) {
				JottaLog.ee("decrementUploadedFiles  ------- syncTaskInfo.filesUploaded B>>>>>>>>" + syncTaskInfo.filesUploaded);

				int current = syncTaskInfo.filesUploaded.get();
				// Floors at zero, so current 0 stays 0; a lost compareAndSet race retries the same
				// way as the increment.
				if (!syncTaskInfo.filesUploaded.compareAndSet(current, Math.max(current - 1, 0))) {
					decrementUploadedFiles(syncType);
				} else {
					triggerViewUpdate(syncType);
				}
				JottaLog.ee("updateView  ------- syncTaskInfo.filesUploaded >>>>>>>>" + syncTaskInfo.filesUploaded);
			}
		}
	}

	/**
	 * The index follows list order, which after an init pass is descending type order.
	 */
	public static int getIndexOfTtype(SyncType syncType) {
		int index = 0;
		for (SyncTaskInfo f : __loadedCountTasks) {
			if (f.type.equals(syncType)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public static SyncTaskInfo getTaskOfTtype(SyncType syncType) {
		SyncTaskInfo zw = null;
		for (SyncTaskInfo f : __loadedCountTasks) {
			if (f.type.equals(syncType)) {
				return f;
			}
		}
		return zw;
	}

	public static void setTotalUploadedFileTypeCounter(SyncType syncType, int totalUploaded) {
		JottaLog.eee("syncType>>>>>>>><"+syncType+"    totalUploaded>>>>><"+totalUploaded);
		SyncTaskInfo syncTaskInfo = getTaskOfTtype(syncType);
		if (syncTaskInfo != null) {
			// Clamped to the current total: total 50 with 60 given stores 50.
			syncTaskInfo.filesUploaded.set(Math.min(totalUploaded, syncTaskInfo.totalNumberOfFiles));
		}
	}

	public static void setTotalOnPhoneFileTypeCounter(SyncType syncType, int totalOnPhone) {
		JottaLog.eee("syncType>>>>>>>><"+syncType+"    totalUploaded>>>>><"+totalOnPhone);
		SyncTaskInfo syncTaskInfo = getTaskOfTtype(syncType);
		if (syncTaskInfo != null) {
			syncTaskInfo.totalNumberOfFiles = totalOnPhone;
		}
	}

	public static void triggerViewUpdate(SyncType syncType) {
		// Uses a different action than the loaded broadcasts, carrying only the type name.
		Intent bi = new Intent("ACTION_SYNCRONIZE_FILE_EVENT");
		bi.putExtra("ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY", syncType.toString());
		MyApplicationAbstract.getAppContext().sendBroadcast(bi);
	}
}
