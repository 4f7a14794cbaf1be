package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.tasks.JottaAsyncTask;

/**
 * Stops a running restore whose cancel flag is already set: shuts the download pool down and waits
 * until the restore service and the queued downloads have stopped. Then it clears the cancel flag,
 * so later restores and downloads run again, and tells the restore screen, when there is one.
 */
public class CancelRestoreTask extends JottaAsyncTask<Void, Void, Void> {

	private static final long WAIT_STEP_MS = 500;

	private RestoreActivity restoreActivity;

	public CancelRestoreTask(RestoreActivity restoreActivity) {
		super();
		this.restoreActivity = restoreActivity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		BetterDownloadFileTask.shutdownThreadPool();
		try {
			while (Configuration.isRestoring() || RestoreService.isServiceRunning() || BetterDownloadFileTask.hasRunningThreads()) {
				Thread.sleep(WAIT_STEP_MS);
			}
		} catch (InterruptedException e) {
			JottaLog.ex(e);
		}
		Configuration.setCancelRestore(false);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (restoreActivity != null) {
			restoreActivity.onCancelTaskDone();
		}
	}
}
