package com.elnebex.android.client.restore;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.backup.contacts.ContactsReaderWriter;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterGetFullChangelogTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.AwakeService;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Restore service. It takes the device name and the types to restore from the intent RestoreActivity
 * sends, fetches each type's changelog from the server and downloads every file in it into the local
 * folders. Then each file is put back on the phone: media through the media scanner, contacts into
 * the contacts provider, SMS and MMS into their providers. Every file put back is broadcast, so the
 * restore screen can move its counters. One worker thread does the types one after the other.
 */
public class RestoreService extends AwakeService {

	/**
	 * The id SyncNotificationManager posts its progress notices under.
	 */
	private static final int RESTORE_NOTIFICATION_ID = 1;

	private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	private static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");

	/**
	 * Set by ACTION_CANCEL_RESTORE, which comes with Configuration's cancel flag. The worker stops
	 * at the next type, file or wait when either is set.
	 */
	private volatile boolean canceled = false;

	private final BroadcastReceiver onCancelRestoreReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_CANCEL_RESTORE")) {
				JottaLog.w("Restore canceled!");
				canceled = true;
				BetterDownloadFileTask.shutdownThreadPool();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (RestoreService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplicationAbstract.getAppContext().registerReceiver(onCancelRestoreReceiver,
				new IntentFilter("ACTION_CANCEL_RESTORE"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		setWakeLock(false);
		JottaLog.e("onDestroy");
		MyApplicationAbstract.getAppContext().unregisterReceiver(onCancelRestoreReceiver);
		super.onDestroy();
	}

	/**
	 * The intent carries the device name and the types as a comma list with a trailing comma, e.g.
	 * "IMAGE,SMS,". A start while a restore runs is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JottaLog.w("onStartCommand!");
		super.onStartCommand(intent, flags, startId);
		if (Configuration.isRestoring()) {
			return START_NOT_STICKY;
		}
		// Set here on the main thread, so the screens see the restore as soon as it is started.
		Configuration.setSyncing(SyncAction.RESTORE);
		Configuration.setCancelRestore(false);
		canceled = false;

		final String deviceName = intent.getStringExtra("com.jotta.client.DEVICE_NAME");
		final List<SyncType> types = new ArrayList<SyncType>();
		for (String typeName : intent.getStringExtra("SYNCTYPES_TO_RESTORE_LIST").split(",")) {
			if (typeName.length() > 0) {
				types.add(SyncType.valueOf(typeName));
			}
		}

		Thread restoreThread = new Thread() {
			public void run() {
				restore(deviceName, types);
			}
		};
		restoreThread.setName("JottaRestoreServiceThread");
		restoreThread.start();
		return START_NOT_STICKY;
	}

	private void restore(String deviceName, List<SyncType> types) {
		setWakeLock(true);
		for (SyncType type : types) {
			if (isCanceled()) {
				break;
			}
			Notification notification = SyncNotificationManager.getRestoreNotification(type);
			if (notification != null) {
				startForeground(RESTORE_NOTIFICATION_ID, notification);
			}
			List<AbstractFileItemInfo> files = getChangelog(deviceName, type);
			if (files != null) {
				downloadAndPutBack(type, files);
			}
		}
		// Read before the restore is marked as over, since CancelRestoreTask clears the flag then.
		boolean wasCanceled = isCanceled();
		if (wasCanceled) {
			stopDownloads();
		}

		Configuration.setSyncing(null);
		stopForeground(true);
		if (wasCanceled) {
			SyncNotificationManager.notifySynchingAborted(true);
		} else {
			SyncNotificationManager.notifySynchingDone(SyncAction.RESTORE);
			MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("RESTORE_SYNC_DONE"));
		}
		setWakeLock(false);
		stopSelf();
	}

	/**
	 * Returns the files of the type's backup on the server, or null when the changelog could not be
	 * fetched or the restore was canceled.
	 */
	private List<AbstractFileItemInfo> getChangelog(String deviceName, SyncType type) {
		final List<List<AbstractFileItemInfo>> result = new ArrayList<List<AbstractFileItemInfo>>();
		final CountDownLatch loaded = new CountDownLatch(1);
		BetterGetFullChangelogTask task = new BetterGetFullChangelogTask(deviceName, type) {
			@Override
			public void onResultReady(List<AbstractFileItemInfo> files) {
				result.add(files);
				loaded.countDown();
			}

			@Override
			public void onFail(Exception e) {
				JottaLog.ex(e);
				loaded.countDown();
			}
		};
		task.execute();
		waitFor(loaded);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Downloads every file on the download pool, blocking while the pool is full, and waits until
	 * all of them are done or the restore is canceled.
	 */
	private void downloadAndPutBack(final SyncType type, List<AbstractFileItemInfo> files) {
		final CountDownLatch done = new CountDownLatch(files.size());
		for (AbstractFileItemInfo file : files) {
			if (isCanceled()) {
				break;
			}
			BetterDownloadFileTask task = new BetterDownloadFileTask(file) {
				@Override
				protected String onProcessResultFile(String resultFilePath) throws PostProcessResultException {
					putBack(type, resultFilePath);
					return resultFilePath;
				}

				@Override
				public void onResultReady(String resultFilePath) {
					Intent intent = new Intent("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT");
					intent.putExtra("RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY", type.name());
					MyApplicationAbstract.getAppContext().sendBroadcast(intent);
					done.countDown();
				}

				@Override
				public void onFail(Exception exception) {
					JottaLog.ex(exception);
					done.countDown();
				}
			};
			task.executeBlockUntilHasCapacity();
		}
		waitFor(done);
	}

	/**
	 * Runs on the download thread, right after the file has been written.
	 */
	private void putBack(SyncType type, String path) throws PostProcessResultException {
		File file = new File(path);
		ContentResolver resolver = getContentResolver();
		try {
			if (type.isMediaType) {
				MyApplicationAbstract.scanExternalMediaUri(getApplicationContext(), path, null);
			} else if (type.equals(SyncType.CONTACTS)) {
				ContactsReaderWriter.writeContact(BackupUtil.readContactFile(file));
			} else if (type.equals(SyncType.SMS)) {
				resolver.insert(SMS_CONTENT_URI, BackupUtil.readMessageValues(file));
			} else if (type.equals(SyncType.MMS)) {
				// The addresses and parts go under the new message's id
				Uri mmsUri = resolver.insert(MMS_CONTENT_URI, BackupUtil.readMessageValues(file));
				String mmsId = mmsUri.getLastPathSegment();
				for (ContentValues address : BackupUtil.readMmsAddresses(file)) {
					resolver.insert(Uri.withAppendedPath(MMS_CONTENT_URI, mmsId + "/addr"), address);
				}
				for (ContentValues part : BackupUtil.readMmsParts(file)) {
					// Binary content (an image...) is written to the part once it exists
					byte[] data = part.getAsByteArray("data");
					part.remove("data");
					Uri partUri = resolver.insert(Uri.withAppendedPath(MMS_CONTENT_URI, mmsId + "/part"), part);
					if (data != null) {
						OutputStream out = resolver.openOutputStream(partUri);
						out.write(data);
						out.close();
					}
				}
			}
		} catch (Exception e) {
			PostProcessResultException processException = new PostProcessResultException();
			processException.initCause(e);
			throw processException;
		}
	}

	/**
	 * Shuts the download pool down and waits until the downloads that were running have stopped;
	 * they stop at their next read, since the cancel flag is set.
	 */
	private void stopDownloads() {
		BetterDownloadFileTask.shutdownThreadPool();
		ThreadPoolExecutor pool = BetterDownloadFileTask.downloadThreadPoolExecutor;
		if (pool != null) {
			try {
				pool.awaitTermination(BetterDownloadFileTask.DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				JottaLog.ex(e);
			}
		}
	}

	private boolean isCanceled() {
		return canceled || Configuration.isCanceledRestore();
	}

	private void waitFor(CountDownLatch latch) {
		try {
			while (!isCanceled() && !latch.await(1, TimeUnit.SECONDS)) {
				JottaLog.d("Restore waiting, left:" + latch.getCount());
			}
		} catch (InterruptedException e) {
			JottaLog.ex(e);
		}
	}
}
