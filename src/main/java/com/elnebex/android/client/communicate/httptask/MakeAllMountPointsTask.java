/*
 * Creates mount points for several sync types one after another. The constructor pushes four types
 * and drops any listed in filteredRestoreSyncTypes. Each popped type runs a
 * BetterMakeMountPointTask whose success callback pops the next type, and onAllDone fires once the
 * stack is empty. A Stack pops the last added type first, so the order is SMS, MMS, CONTACTS,
 * IMAGE. A failure calls onFailed and ends the chain.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.sync.SyncType;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public abstract class MakeAllMountPointsTask extends Stack<SyncType>{
	
	protected MakeAllMountPointsTask() {
		super();
		add(SyncType.IMAGE);
		add(SyncType.CONTACTS);
		add(SyncType.MMS);
		add(SyncType.SMS);
		// Removes entries through the iterator because removing them from the stack inside a
		// for-each loop would throw ConcurrentModificationException.
		for (Iterator<SyncType> iter = this.iterator(); iter.hasNext();) {
			SyncType type = iter.next();
			if (MyApplicationAbstract.filteredRestoreSyncTypes.contains(type)) {
				iter.remove();
			}
		}
	}

	public void startMakeMountPoints() {
		popAndExecuteTask();
	}
	
	private void popAndExecuteTask() {
		if(!isEmpty()) {
			BetterMakeMountPointTask pct = new BetterMakeMountPointTask(pop()){
				@Override
				public void onResultReady(List<UploadListItem> result) {
					popAndExecuteTask();
				}
				@Override
				public void onFail(Exception exception) {
					MakeAllMountPointsTask.this.onFailed(exception);
				}		
			};
			pct.execute();
		} else {
			onAllDone();
		}
	}
	
	public abstract void onAllDone();
	public abstract void onFailed(Exception exception);
}
