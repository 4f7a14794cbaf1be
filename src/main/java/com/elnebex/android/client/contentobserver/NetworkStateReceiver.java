/*
 * Reacts to connectivity broadcasts and decides whether background uploads may run right now, from
 * the active network type, the user's wifi and mobile upload settings and three static flags.
 * onReceive asks isUploadAllowed before starting a queue check, then broadcasts a
 * NETWORK_CONNECTION_CHANGE_EVENT carrying a States name. setAuthErrorState, setNoMoreStorageState
 * and setAccountLocked stop auto-storing, empty the upload queue and broadcast the new state. The
 * first two do their follow-up work on delayed one-shot executors that end in
 * triggerKillAllOngoingServices. That task raises triggerKillSync and registers a receiver that
 * clears it again when SYNC_KILLED_SIGNAL arrives.
 */
package com.elnebex.android.client.contentobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.utility.SizedFIFOScheduledExecutorService;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkStateReceiver extends BroadcastReceiver {
	
	
	/**
	 * Tells the sync loop to stop; cleared again when the kill signal is received. 
	 */
	public static volatile boolean triggerKillSync = false;
	/**
	 * Ends the stop request raised by triggerKillAllOngoingServices; the kill-signal receiver
	 * below calls it only after unregistering itself.
	 */
	public static void onKilledRecived(){
		triggerKillSync=false;
	}
	
	
	/**
	 * Set by setNoMoreStorageState and cleared by its delayed task six seconds later. While it is
	 * true, isUploadAllowed returns false before checking anything else.
	 */
	public static volatile boolean hasNoMoreStorage = false;
	/**
	 * Set by setAccountLocked and cleared only by initState; while true, isUploadAllowed returns
	 * false whatever the network or settings.
	 */
	public static volatile boolean accountIsLocked = false;

	/**
	 * Runs only the first step of setAuthErrorState, over a one-thread
	 * ScheduledThreadPoolExecutor.
	 */
	private static final  SizedFIFOScheduledExecutorService scheduledAuthTransitionChangeFirstTaskRunOneShotPool =  
			new SizedFIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);
	
	/**
	 * Shared by the delayed steps of setAuthErrorState and setNoMoreStorageState, so both state
	 * changes go through this one executor.
	 */
	private static final  SizedFIFOScheduledExecutorService scheduledStateChangeFirstTaskRunOneShotPool =  
			new SizedFIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);
	
	private final static ScheduledExecutorService scheduledKillAllOneShotPool = new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);
	
	/**
	 * Registered by the kill-all task each time it runs and unregistered here on the signal, so a
	 * later kill can register it again.
	 */
	private final static BroadcastReceiver onWaitForKilledSignalReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("SYNC_KILLED_SIGNAL")) {
				JottaLog.ee("SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL");
				MyApplicationAbstract.getAppContext().unregisterReceiver(this);
				onKilledRecived();
			}
		}
	};
	
	public static enum States{
		DISCONNECTED,
		CONNECTED,	
		NO_MORE_SPACE,
		ACCOUNT_LOCKED
	}

	/**
	 * Only the account lock is reset; hasNoMoreStorage and triggerKillSync keep their values.
	 */
	public static void initState(){	
		accountIsLocked=false;	
		
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		ConnectivityManager cm =
				(ConnectivityManager)MyApplicationAbstract.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// A non-null active network counts as CONNECTED below even when it is not yet connected.
		// isUploadAllowed still demands a connected network before returning true.
		NetworkInfo info = cm.getActiveNetworkInfo();
						
		JottaLog.e("NetworkStateReceiver onReceive() called! info:" + info);
		
		
		if (info != null) {
			
			// The queue check starts only when uploads are allowed, but the CONNECTED broadcast is
			// sent either way.
			if(isUploadAllowed()){
				SyncQueueNotifierService.triggerCheckAll();
			}
			
			Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
			bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.CONNECTED.toString());
			MyApplicationAbstract.getAppContext().sendBroadcast(bi);
						
		} else {
			Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
			bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.DISCONNECTED.toString());				
			MyApplicationAbstract.getAppContext().sendBroadcast(bi);
		}

	}
	
	public static boolean onlyWifiUploadIsAllowed(){
		// True when wifi uploads are on and mobile uploads are off; with both on or both off it is
		// false.
		return SettingManager.getInstance().getAutoBackupWifi() && !SettingManager.getInstance().getAutoBackup3g();
	}
	
	/**
	 * Returns true if Sync upload is allowed given the available connections and upload settings. <br>
	 * 
	 * 1. On wifi or better, uploads are allowed if the user allows wifi uploads (see {@link SettingManager#getAutoBackupWifi()}). <br>
	 * 
	 * 2. On mobile data, uploads are allowed if the user allows mobile uploads (see {@link SettingManager#getAutoBackup3g()}),
	 * or if the current manual upload is marked as {@link SyncType#UPLOADS}.
	 * 
	 */
	public static boolean isUploadAllowed(){
		// The service's manual-upload state is passed on as ignoreSettings, so a manual upload may
		// use mobile data.
		return isUploadAllowed(SyncronizeService2.getUploadingManualFileUpload());
	}

	/**
	 * Returns true if it is okay to perform the Sync based on the supplied item. 
	 * See: {@link NetworkStateReceiver#isUploadAllowed(boolean)}
	 * @param syncItem The item to check if the upload is allowed for. 
	 */
	public static boolean isUploadAllowed(final AbstractFileItemInfo syncItem){
		// A null item, or one of any other sync type, counts as automatic and must obey the mobile
		// setting.
		boolean manualUpload = syncItem!=null && SyncType.UPLOADS.equals(syncItem.syncType);
		return isUploadAllowed(manualUpload);
	}

	/**
	 * Returns if sync upload is allowed. 
	 * See {@link NetworkStateReceiver#isUploadAllowed()}
	 * @param ignoreSettings True to allow uploads on mobile data even if the mobile upload setting is off.
	 * @return Return if conditions are right to do an upload of files.
	 */
	public static boolean isUploadAllowed(boolean ignoreSettings) {
		
		boolean allowed = false;
		boolean upLoadOnWifi = SettingManager.getInstance().getAutoBackupWifi();
		boolean upLoadOn3G = SettingManager.getInstance().getAutoBackup3g();
		
		ConnectivityManager connManager = (ConnectivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		
		// Neither -10 nor any negative type matches a connection branch below.
		int networkType = -10;
		
		if(info != null){
			networkType = info.getType();
		}

		boolean hasMobileCon = false;
		boolean hasWifiOrBetterCon = false;

		//0 is plain mobile; 2-5 and 10-12 are mobile variants that count as neither
		if(networkType >= 1 && networkType != 2 && networkType != 3 && networkType != 4 && networkType != 5 && networkType != 10 && networkType != 11 && networkType != 12) {
			// Example: type 1 sets this flag. Type 5 is at least 1 but is excluded, so neither
			// flag is set and the result stays false.
			hasWifiOrBetterCon = true;
		} else if (networkType == 0){
			hasMobileCon = true;
		}
		// The checks run in a fixed order: storage first, then connection, then account lock, then
		// the settings. Each early return gives false.
		if(hasNoMoreStorage){				
			JottaLog.ee("No more storage!");
			return allowed;
		}

		// The type above comes from any active network; this also requires it to be connected.
		if (!hasNetConncetion()) {				
			return allowed;
		}
		if(accountIsLocked){			
			JottaLog.ee("Account is locked!");

			return allowed;
		}
		// Example: wifi on, mobile off, network type 0. With ignoreSettings true the result is
		// true; with it false the result is false.
		if(hasWifiOrBetterCon && upLoadOnWifi ){
			allowed =true;
		} else if(hasMobileCon && (upLoadOn3G || ignoreSettings)){
			allowed =true;
		} else if(triggerKillSync){
		}

		return allowed;
	}

	/**
	 * True if the system tray has network connection at the time of calling. 
	 * @return True if any type of network connection connectivity.
	 */
	public static boolean hasNetConncetion() {
		ConnectivityManager connManager = (ConnectivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		
		return (info != null && info.isConnected());
	}
	public static void setAuthErrorState(){
		
		// With no connection nothing is scheduled, so the auth error state is not entered at all.
		if(!hasNetConncetion()){
			return;
		}
		
		
		JottaLog.e("Trying to set auth error state!!!");
		
		try{
		// Stops auto-storing and empties the queue 500 ms after the call. It then sleeps three
		// seconds, keeping its pool's thread busy that long.
		Runnable __doOnceThisShouldNotRunLoop = new Runnable() {
			@Override
			public void run() {
					JottaBackupPreferenceManager.disableAllAutoStoreTypes();				
					UploadQueueProducerService.removeAllQueuedItems();
				try {
					Thread.currentThread();
					Thread.sleep(3000);
					
				} catch (Exception e) {
					JottaLog.ex(e);
				}
			}
		};

		// Schedule failures are logged and swallowed, so the second step below is still scheduled.
		scheduledAuthTransitionChangeFirstTaskRunOneShotPool.schedule(__doOnceThisShouldNotRunLoop, 500, TimeUnit.MILLISECONDS);
		}catch(Exception e){
			JottaLog.ex(e);
		}
		
		
		try{
		Runnable __scheduledStateChangeTask = new Runnable() {

			@Override
			public void run() {
				
				JottaLog.e("RUNNING __scheduledStateChangeFirstTaskRunOneShotPool!!!!");

				// Passes true, so an ongoing restore is cancelled as well as uploads, unlike the
				// no-storage path.
				triggerKillAllOngoingServices(onWaitForKilledSignalReciver, true);
				
				MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("AUTH_ERROR_KILL_ACTIVITY"));	
				
				MyApplicationAbstract.notifyAuthErrorInFuture(2);
				
			}
		};
		// Three seconds after the call, this runs the kill-all, the activity-close broadcast and
		// the auth error notification.
		scheduledStateChangeFirstTaskRunOneShotPool.schedule(__scheduledStateChangeTask, 3, TimeUnit.SECONDS);
		}catch(Exception e){
			JottaLog.ex(e);
		}		
	}
		
	public static void setNoMoreStorageState(){
		// Repeat calls while the flag is set do nothing, so counters, queue and broadcasts are
		// reset only once per episode.
		if(!hasNoMoreStorage){
			hasNoMoreStorage = true;
						
			SyncCounterHolder.reset();
			
			UploadQueueProducerService.removeAllQueuedItems();
			
			JottaBackupPreferenceManager.disableAllAutoStoreTypes();
			
			
			Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
			bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.NO_MORE_SPACE.toString());
			MyApplicationAbstract.getAppContext().sendBroadcast(bi);
			MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("NO_MORE_SPACE_KILL_ACTIVITY"));	
			
			
			
			// Kills ongoing work without touching restore, then clears the flag so uploads may be
			// allowed again, then shows the no-space notification.
			Runnable __scheduledStateChangeTask = new Runnable() {
				
				@Override
				public void run() {

					triggerKillAllOngoingServices(onWaitForKilledSignalReciver, false);
				
					hasNoMoreStorage=false;
						
					SyncNotificationManager.notifyNoMoreSpace();
				}
			};
			
			
			try{
			
			// The six-second delay keeps hasNoMoreStorage true long enough to block uploads
			// started before this call.
			scheduledStateChangeFirstTaskRunOneShotPool.schedule(__scheduledStateChangeTask, 6, TimeUnit.SECONDS);
			
			}catch(Exception e){
				JottaLog.ex(e);				
			}
		}	
	}

	
	/**
	 * Scheduled 500 ms ahead on its own pool, so callers on other executors return at once.
	 */
	public static void triggerKillAllOngoingServices(final BroadcastReceiver killedSignalReceiver, final boolean killRestore) {
		try{					
				Runnable __scheduledKillAllTask = new Runnable() {					
					@Override
					public void run() {
						
						JottaLog.ee("---------------------------- triggerKillAllOngoingServices !!!!!!!!!!!!!!! ");
						if(killRestore){							
							RestoreActivity.cancelOnGoingRestore();
						}
						
						JottaBackupPreferenceManager.disableAllAutoStoreTypes();
						UploadQueueProducerService.removeAllQueuedItems();
						
							// The receiver is registered before the flag is raised, so a kill
							// signal answering the flag cannot arrive unheard; it is limited to
							// broadcasters holding the app permission.
							MyApplicationAbstract.getAppContext().registerReceiver(killedSignalReceiver, new IntentFilter("SYNC_KILLED_SIGNAL"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
							triggerKillSync=true;
							
					}
				};
			
			scheduledKillAllOneShotPool.schedule(__scheduledKillAllTask, 500, TimeUnit.MILLISECONDS);
				
			
		}catch(Exception e){
			
			JottaLog.e("WTF!!! e:" + e.getMessage());
			JottaLog.ex(e);				
		}
	}
	/**
	 * Takes effect at once with no delayed step; only initState lifts the lock.
	 */
	public static void setAccountLocked() {		
		accountIsLocked = true;		
		UploadQueueProducerService.removeAllQueuedItems();		
		JottaBackupPreferenceManager.disableAllAutoStoreTypes();
		Intent bi = new Intent("NETWORK_CONNECTION_CHANGE_EVENT");
		bi.putExtra("NETWORK_CONNECTION_CHANGE_EVENT_MSG", States.ACCOUNT_LOCKED.toString());
		MyApplicationAbstract.getAppContext().sendBroadcast(bi);
							
	}
	

}
