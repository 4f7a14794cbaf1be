/*
 * Runs a background Android service that moves files waiting in UploadQueueProducerService into a
 * static queue of at most five in-flight uploads, starts a BetterCheckForFileAndUploadTask for
 * each, and stops itself when the work runs out or uploads are no longer allowed. onStartCommand
 * starts a two-second watchdog and the first popNextJob call. Each finished or failed upload frees
 * its slot and calls popNextJob again, so the chain keeps itself going. Task callbacks and the
 * DATA_UPLOADED_SIGNAL broadcast refresh the shared timestamp _lastUploadSignal. The watchdog
 * reads it to restart a stalled chain, or to finish once the queues are empty and nothing has
 * moved for over three seconds.
 */
package com.elnebex.android.client.sync;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.communicate.httptask.BetterCheckForFileAndUploadTask;
import com.elnebex.android.client.communicate.httptask.BetterHttpBaseTask;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.AwakeService;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncronizeService2 extends AwakeService {

	/**
	 * Quiet period in milliseconds, compared with SystemClock.elapsedRealtime differences: the
	 * watchdog only kicks or finishes after more than 3000 ms without an upload signal.
	 */
	private static final long WAIT_BEFORE_SEND_SYNC_DONE_NOTIFICATION = 3000;

	private static final int MAX_UPLOAD_THREADS = 5;

	/**
	 * Static and bounded at five, so it caps concurrent uploads across the process; add throws
	 * IllegalStateException once five wrappers are held, which is why popNextJob checks the size
	 * before adding.
	 */
	public static final BlockingQueue<ItemUploadWrapper> threadUploadQueue = new LinkedBlockingQueue<ItemUploadWrapper>(
			MAX_UPLOAD_THREADS);

	/**
	 * Nothing is added to it in this class; the watchdog only reads its size, and a non-empty
	 * queue keeps the service from finishing.
	 */
	public static final BlockingQueue<ItemUploadWrapper> threadDeleteQueue = new LinkedBlockingQueue<ItemUploadWrapper>(
			MAX_UPLOAD_THREADS);

	/**
	 * Time of the last upload activity in elapsedRealtime milliseconds, written from callbacks,
	 * the receiver and watchdog threads, hence volatile. Zero means stopped or aborted: the
	 * watchdog then neither kicks jobs nor finishes.
	 */
	private static volatile long _lastUploadSignal = 0L;
	/**
	 * Type of the most recent item handed to doUpload; abortServiceIfNeeded treats UPLOADS here as
	 * an ongoing manual upload.
	 */
	private static SyncType lastSyncedItemType;

	public static volatile SyncType _lastSyncTypePerformed = null;

	public static volatile long _lastSingleFileUpload = -1;

	/**
	 * Runs the watchdog; shut down in onDestroy and rebuilt by startTimeoutWatchingThread if
	 * already shut down.
	 */
	private ScheduledExecutorService _timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);

	private final BroadcastReceiver onByteUploadedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("DATA_UPLOADED_SIGNAL")) {
				JottaLog.d("Data uploaded signal received!");
				// Any progress signal counts as activity and pushes back the three-second quiet
				// deadline.
				_lastUploadSignal = SystemClock.elapsedRealtime();
			}
		}
	};

	/**
	 * Returns the item of the first queued wrapper with type UPLOADS, or null when there is none;
	 * the LinkedBlockingQueue iterator is weakly consistent, so it may miss a wrapper added or
	 * removed meanwhile.
	 */
	public static AbstractFileItemInfo getUploadingManualFileUpload() {
		for (ItemUploadWrapper itemUploadWrapper : threadUploadQueue) {
			if (SyncType.UPLOADS.equals(itemUploadWrapper.item.syncType)) {
				return itemUploadWrapper.item;
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isServiceRunning() {
		JottaLog.w("isServiceRunning!!!!");
		ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service the ActivityManager reports and matches on this class's
		// name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SyncronizeService2.class.getName().equals(service.service.getClassName())) {
				JottaLog.w("YES WE ARE Running!!!!");
				return true;
			}
		}
		JottaLog.w("NO WE ARE NOT Running!!!!");
		return false;
	}

	/**
	 * Start service if not running
	 */
	public static void startServiceIfNotRunning() {
		JottaLog.i("RestoreService.isServiceRunning()>" + RestoreService.isServiceRunning());
		JottaLog.i("SyncronizeService2.isServiceRunning()>" + SyncronizeService2.isServiceRunning());
		JottaLog.i("NetworkStateReceiver.isUploadAllowed()>" + NetworkStateReceiver.isUploadAllowed(null));
		JottaLog.i("SettingManager.getInstance().getDeviceName()>" + SettingManager.getInstance().getDeviceName());
		JottaLog.i("UploadQueueProducerService.hasJobs()>" + UploadQueueProducerService.hasJobs());
		JottaLog.i("UploadQueueProducerService.elementsToUpload()>" + UploadQueueProducerService.elementsToUpload());

		// Starts only when neither this nor the restore service is running, upload is allowed for
		// the pending manual item, and the producer has jobs; the final else is also reached when
		// uploads are not allowed.
		if (!RestoreService.isServiceRunning() && !isServiceRunning()
				&& NetworkStateReceiver.isUploadAllowed(UploadQueueProducerService.getManualUploadItem())) {

			if (UploadQueueProducerService.hasJobs()) {
				JottaLog.w("Start me!!!");
				Intent intent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeService2.class);
				intent.putExtra("com.jotta.client.DEVICE_NAME", SettingManager.getInstance().getDeviceName());
				MyApplicationAbstract.getAppContext().startService(intent);
			}
			else {
				JottaLog.w("We have no uploads in the queue so we don't need to start the upload service.");
			}
		}
		else {
			JottaLog.w("we are already running!");
		}
	}

	/**
	 * Treats the sync as manual if the last item sent to doUpload, the given item, or any queued
	 * wrapper has type UPLOADS, and asks NetworkStateReceiver on that basis. When upload is not
	 * allowed it zeroes the signal so the watchdog stays idle, posts the aborted notification,
	 * broadcasts SYNC_KILLED_SIGNAL and stops the service; returning true makes every caller
	 * return at once.
	 */
	private boolean abortServiceIfNeeded(AbstractFileItemInfo abstractItem) {
		boolean manualUpload = false;

		if ((null != lastSyncedItemType && SyncType.UPLOADS.equals(lastSyncedItemType))) {
			manualUpload = true;
		}

		if (abstractItem != null && SyncType.UPLOADS.equals(abstractItem.syncType)) {
			manualUpload = true;

		}

		if (null != SyncronizeService2.getUploadingManualFileUpload()) {
			manualUpload = true;
		}

		JottaLog.eee("-------------->" + manualUpload);

		boolean uploadNotAllowed = !NetworkStateReceiver.isUploadAllowed(manualUpload);
		if (uploadNotAllowed) {
			_lastUploadSignal = 0;
			JottaLog.e("No upload allowed! Kill me asap> item!" + abstractItem);
			SyncNotificationManager.notifySynchingAborted(false);
			MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("SYNC_KILLED_SIGNAL"));
			stopSelf();
		}
		return uploadNotAllowed;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		JottaLog.e("Warning low mem!");
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		JottaLog.e("Warning onTrimMemory!");
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the watchdog so no tick runs after teardown; the receiver
		// unregistered here is the one registered in onCreate, so the two calls pair up.
		setWakeLock(false);
		JottaLog.e("onDestroy");
		_lastUploadSignal = 0;
		_timeoutCheckScheduledExecService.shutdownNow();
		MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
		UpdateDbTask.closeStaticDB();
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only senders holding the app broadcast permission reach this receiver; the null
		// scheduler runs onReceive on the main thread.
		MyApplicationAbstract.getAppContext().registerReceiver(onByteUploadedBroadcastReceiver,
				new IntentFilter("DATA_UPLOADED_SIGNAL"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
	}

	/**
	 * Called from a watchdog tick once all queues are empty and the quiet period has passed. When
	 * sync is enabled and every counter is in sync it shuts the upload pool down and schedules a
	 * check in 2; otherwise it clears the notification and schedules a limited retry. Either way
	 * it broadcasts SYNCRONIZE_SYNC_DONE and stops the service.
	 */
	private void finishSyncIsDone() {
		setWakeLock(false);
		_lastUploadSignal = 0;
		JottaLog.e("Last sync update was over timeout period, notify we are done!");

		if (JottaBackupPreferenceManager.hasAnySyncEnabled() && SyncCounterHolder.isAllInSync()) {
			BetterCheckForFileAndUploadTask.shutdownThreadPool();
			MyApplicationAbstract.checkSyncAndNotifyInFuture(2);
		}
		else {
			SyncNotificationManager.cancelNotification();
			// Not everything is in sync yet, so schedule a limited retry
			MyApplicationAbstract.scheduleLimitedSyncRetryInFuture();
		}

		Intent bi = new Intent("SYNCRONIZE_SYNC_DONE");
		MyApplicationAbstract.getAppContext().sendBroadcast(bi);

		stopSelf();
	}

	private boolean lastUploadSignalIsOverTimeoutPeriod() {
		// Example: signal at 10000 and now 13500 gives 3500 > 3000, true; at now 13000 the
		// difference is exactly 3000, false. With the signal at 0 the difference is the whole
		// uptime, which is why callers also test for non-zero.
		return SystemClock.elapsedRealtime() - _lastUploadSignal > WAIT_BEFORE_SEND_SYNC_DONE_NOTIFICATION;
	}

	private void startTimeoutWatchingThread() {

		// A fresh timestamp makes the first tick, which runs at once, wait a full quiet period
		// before kicking or finishing.
		_lastUploadSignal = SystemClock.elapsedRealtime();

		JottaLog.e("startTimeoutWatchingThread()");
		if (_timeoutCheckScheduledExecService.isShutdown()) {
			_timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);
		}


		// Random tag logged by each tick, telling apart ticks of watchdogs started by separate
		// onStartCommand calls.
		final String checkId = UUID.randomUUID().toString();

		// Ticks start immediately and repeat every two seconds; under scheduleAtFixedRate an
		// exception escaping run suppresses all later ticks.
		_timeoutCheckScheduledExecService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {

				JottaLog.d("checkId>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + checkId);
				JottaLog.d("im alive elementsToUpload:" + UploadQueueProducerService.elementsToUpload());
				JottaLog.d("im alive threadUploadQueue:" + threadUploadQueue.size());
				JottaLog.d("im alive threadDeleteQueue:" + threadDeleteQueue.size());
				JottaLog.d("im alive _lastUploadSignal:" + _lastUploadSignal);

				if (!abortServiceIfNeeded(getUploadingManualFileUpload())) {

					if (UploadQueueProducerService.hasJobs() || !threadUploadQueue.isEmpty() || !threadDeleteQueue.isEmpty()) {

						// Work remains, a slot is free and nothing has moved for over three
						// seconds: restart the chain in case it stalled.
						if (threadUploadQueue.size() < MAX_UPLOAD_THREADS && _lastUploadSignal != 0 && lastUploadSignalIsOverTimeoutPeriod()) {
							// Kick start the next uploads
							popNextJob();
						}
					}
					else {

						// Nothing is left anywhere; finishing waits for the quiet period so a late
						// upload signal can still arrive.
						if (_lastUploadSignal != 0 && lastUploadSignalIsOverTimeoutPeriod()) {

							finishSyncIsDone();
						}
					}
				}
			}
		}, 0, 2, TimeUnit.SECONDS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JottaLog.w("onStartCommand!");
		super.onStartCommand(intent, flags, startId);
		// Aborting before any thread or wake lock is started; START_NOT_STICKY keeps the system
		// from recreating the stopped service.
		if (abortServiceIfNeeded(UploadQueueProducerService.getManualUploadItem())) {
			return START_NOT_STICKY;
		}

		// The watchdog, wake lock, start broadcast and first popNextJob run on a new thread so
		// onStartCommand returns to the main thread at once.
		Thread uploadThread = new Thread() {
			public void run() {
				startTimeoutWatchingThread();
				setWakeLock(true);
				Intent bi = new Intent("SYNCRONIZE_SYNC_START");
				MyApplicationAbstract.getAppContext().sendBroadcast(bi);
				popNextJob();
			}
		};
		uploadThread.setName("JottaUploadServiceThread");
		uploadThread.start();
		return START_STICKY;
	}

	/**
	 * Compares with AbstractFileItemInfo.equals so the same file is not queued twice.
	 */
	private boolean isInUploadingThreadList(AbstractFileItemInfo syncItem) {
		for (ItemUploadWrapper itemUploadWrapper : threadUploadQueue) {
			if (itemUploadWrapper.item.equals(syncItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get next file in the queue and add it to the upload thread list
	 *
	 * @return true if it managed to add a file to an upload thread
	 */
	private boolean addAbstractItemToThreadUploadQueue() {
		// popNextUpload removes the item from the producer, so an item skipped below (switch off,
		// already uploading, or a failed add) is not put back.
		AbstractFileItemInfo syncItem = UploadQueueProducerService.popNextUpload();
		if (syncItem != null) {
			if (!JottaBackupPreferenceManager.isAutoStore(syncItem.syncType)) {
				// The switch is off, we must remove all from the queue!
				UploadQueueProducerService.removeAndStopCurrentUploads(syncItem.syncType);
			}
			else {
				if (!isInUploadingThreadList(syncItem)) {
					try {
						threadUploadQueue.add(new ItemUploadWrapper(syncItem));
						return true;
					}
					catch (Exception e) {
						// add throws if the queue is full
						JottaLog.ex(e);
					}
				}
			}
		}
		return false;
	}

	/**
	 * The watchdog and the finished uploads call this from different threads. One call at a time,
	 * the room checked before an add stays free, and each IDLE wrapper is started once.
	 */
	public synchronized void popNextJob() {
		if (abortServiceIfNeeded(UploadQueueProducerService.getManualUploadItem())) {
			return;
		}


		boolean addedAtLeastOneUploadItemToThreadUploadQueue = false;
		if (UploadQueueProducerService.hasElementsToUpload()) {

			// A manual upload takes precedence over the other uploads.
			AbstractFileItemInfo nextUpload = UploadQueueProducerService.peekAtNextUpload();
			if (nextUpload != null) {
				// Only the head of the producer queue decides: a manual item runs alone, while
				// other items fill slots until five are held or the producer is empty. Example:
				// with three wrappers held and ten automatic items waiting, the loop adds two and
				// stops at five.
				if (SyncType.UPLOADS == nextUpload.syncType) {

					// A manual upload waits until the thread queue is empty
					if (threadUploadQueue.size() > 0) {
						// Nothing is added or started; a later completion or watchdog tick calls
						// again once the queue has drained.
						return;
					}
					addedAtLeastOneUploadItemToThreadUploadQueue = addAbstractItemToThreadUploadQueue();

				}
				else {
					while (threadUploadQueue.size() < MAX_UPLOAD_THREADS && UploadQueueProducerService.hasElementsToUpload()) {
						if (addAbstractItemToThreadUploadQueue()) {
							addedAtLeastOneUploadItemToThreadUploadQueue = true;
						}
					}
				}
			}
		}

		// IDLE wrappers are started only when this call added something; STARTED ones are skipped.
		if (addedAtLeastOneUploadItemToThreadUploadQueue && threadUploadQueue.size() > 0) {

			JottaLog.w("||#|| threadUploadQueue s:->" + threadUploadQueue.size());

			// doUpload can call popNextJob back on this thread; the lock is reentrant and the
			// weakly consistent iterator tolerates the removal without a
			// ConcurrentModificationException.
			for (ItemUploadWrapper itemWrapper : threadUploadQueue) {
				JottaLog.w("||#|| upload this-------------- abstractFileItemInfo s:->" + itemWrapper);
				if (itemWrapper != null && itemWrapper.state.equals(ItemUploadWrapper.STATE.IDLE)) {
					doUpload(itemWrapper);
				}

			}
		}
	}


	/**
	 * Every callback refreshes the upload signal; on success or failure the wrapper is removed to
	 * free its slot and popNextJob is called, which continues the chain without the watchdog.
	 */
	private void doUpload(final ItemUploadWrapper uploadItemWrapper) {
		if (abortServiceIfNeeded(uploadItemWrapper.item)) {
			return;
		}

		AbstractFileItemInfo nextUploadItem = uploadItemWrapper.item;
		JottaLog.eee("nextUploadItem>>>>>>>>>>" + nextUploadItem.localPath);

		// Lets abortServiceIfNeeded keep treating the sync as manual after this item leaves the
		// queue.
		lastSyncedItemType = nextUploadItem.syncType;

		SyncNotificationManager.setSyncNotification(nextUploadItem.syncType, nextUploadItem);


		BetterCheckForFileAndUploadTask t = new BetterCheckForFileAndUploadTask(nextUploadItem) {
			@Override
			protected void onPreExecute() {
				_lastUploadSignal = SystemClock.elapsedRealtime();
				// STARTED keeps popNextJob from launching this wrapper a second time.
				uploadItemWrapper.state = ItemUploadWrapper.STATE.STARTED;
			}

			@Override
			protected void onFileIsUploaded() {
				_lastUploadSignal = SystemClock.elapsedRealtime();

				// Do not set this as done if we have errors.
				_lastSyncTypePerformed = nextUploadItem.syncType;
				// Only successes are counted; onResultFail frees the slot without counting.
				SyncCounterHolder.incrementUploadedFiles(nextUploadItem.syncType);
				// remove matches by item, since wrapper equality compares only items.
				SyncronizeService2.threadUploadQueue.remove(uploadItemWrapper);
				SyncronizeService2.this.popNextJob();
			}

			@Override
			protected void onResultFail(Exception ex) {
				JottaLog.ex(ex);
				_lastUploadSignal = SystemClock.elapsedRealtime();
				SyncronizeService2.threadUploadQueue.remove(uploadItemWrapper);
				SyncronizeService2.this.popNextJob();
			}
		};
		JottaLog.w("||%|| pre ex thread queue size!>" + BetterCheckForFileAndUploadTask.uploadThreadWorkQueue.size());
		try {
			// Stored before execute so the task is reachable through the wrapper while it runs.
			uploadItemWrapper.runningTask = t;
			t.execute();
		}
		catch (Exception ex) {
			JottaLog.ex(ex);
			// As after a failed upload: the slot is freed for the next item.
			SyncronizeService2.threadUploadQueue.remove(uploadItemWrapper);
			popNextJob();
		}
	}

	/**
	 * Pairs a queued file with its upload task and run state; equals and hashCode depend only on
	 * the item, so wrappers for the same file match in remove and contains.
	 */
	public static class ItemUploadWrapper {

		public BetterHttpBaseTask runningTask = null;

		public AbstractFileItemInfo item;
		public STATE state = STATE.IDLE;

		public enum STATE {
			IDLE, STARTED

		}


		public ItemUploadWrapper(final AbstractFileItemInfo item) {
			this.item = item;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ItemUploadWrapper)) return false;

			ItemUploadWrapper that = (ItemUploadWrapper) o;

			// Null items count as equal; otherwise AbstractFileItemInfo.equals decides.
			if (this.item != null ? !this.item.equals(that.item) : that.item != null) return false;

			return true;
		}

		@Override
		public int hashCode() {

			return item != null ? item.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "ItemUploadWrapper{" +
					" getDbLookupValue item=" + this.item.getDbLookupValue() +
					'}';
		}
	}
}
