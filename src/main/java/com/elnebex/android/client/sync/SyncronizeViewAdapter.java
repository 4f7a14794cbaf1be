/*
 * Backs the sync settings list: each row shows one entry of SyncCounterHolder.__loadedCountTasks
 * with its type name, a live status widget and a switch for that type's auto-store preference.
 * getView inflates or recycles a row, and its SyncRowViewHolder refreshes it from the current task
 * for the row's type. Toggling a switch sets the task's include flag, redraws the list, writes the
 * preference and schedules a sync check in 5. Holders also collect weak references to their status
 * widgets in a shared list.
 */
package com.elnebex.android.client.sync;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.widget.SyncRowLiveStatus;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncronizeViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private SyncronizeActivity syncronizeActivity;
	/**
	 * One entry is added per holder created and none removed in this class; weak references let
	 * widgets be collected, and the copy-on-write list can be iterated while holders add to it.
	 */
	public CopyOnWriteArrayList<WeakReference<SyncRowLiveStatus>> statues = new CopyOnWriteArrayList<WeakReference<SyncRowLiveStatus>>();

	public SyncronizeViewAdapter(SyncronizeActivity syncronizeActivity) throws RuntimeException {

		// Fails fast because the inflater and the enableAutoStore call both need the activity.
		if (syncronizeActivity == null) {
			throw new RuntimeException("No syncronize Activity in constructor exit!");
		}

		this.syncronizeActivity = syncronizeActivity;
		this.mInflater = (LayoutInflater) syncronizeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


	}

	public View newView(ViewGroup parent) {

		View view = mInflater.inflate(R.layout.sync_option_row, parent, false);
		SyncRowViewHolder holder = new SyncRowViewHolder(view);
		view.setTag(holder);

		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval = null;

		// Position indexes the shared task list directly; a null entry yields a null view.
		SyncTaskInfo row = SyncCounterHolder.__loadedCountTasks.get(position);

		// No row data, no view
		if (row == null) {
			return retval;
		}

		// A fresh view gets a new holder; a recycled one reuses the holder in its tag, so
		// findViewById runs once per row view.
		if (convertView == null) {

			retval = newView(parent);
			SyncRowViewHolder holder = (SyncRowViewHolder) retval.getTag();

			SyncTaskInfo currentTask = SyncCounterHolder.getTaskOfTtype(row.type);
			holder.updateHolder(currentTask);

		}
		else {

			retval = convertView;
			SyncRowViewHolder holder = (SyncRowViewHolder) retval.getTag();

			if (holder != null) {
				holder.updateHolder(row);
			}
		}

		return retval;
	}

	public int getCount() {

		return SyncCounterHolder.__loadedCountTasks.size();
	}

	public SyncTaskInfo getItem(int i) {
		return SyncCounterHolder.__loadedCountTasks.get(i);
	}

	/**
	 * Ids are positions, so they change when the list changes.
	 */
	public long getItemId(int i) {
		return i;
	}

	class SyncRowViewHolder {
		TextView type;
		SwitchCompat theSwitch;

		SyncRowLiveStatus syncRowLiveStatus;


		SyncRowViewHolder(View row) {
			type = (TextView) row.findViewById(R.id.presync_type);
			theSwitch = (SwitchCompat) row.findViewById(R.id.presync_checkbox);
			syncRowLiveStatus = (SyncRowLiveStatus) row.findViewById(R.id.sync_row_live_status_widget);


			theSwitch.setTextColor(Color.parseColor("#FFFFFF"));

			statues.add(new WeakReference<SyncRowLiveStatus>(syncRowLiveStatus));

			JottaLog.ee("added one to:" + statues.size());
		}

		public void updateHolder(SyncTaskInfo row) {

			// Status and switch state come from the task held for this type, not from the passed
			// row, so they reflect current counters and preferences.
			SyncTaskInfo currentTask = SyncCounterHolder.getTaskOfTtype(row.type);

			type.setText(row.typeName);

			syncRowLiveStatus.updateRow(currentTask);

			// Detaching the listener keeps the programmatic setChecked below from reaching
			// onCheckedChangeListener and rewriting the preference.
			theSwitch.setOnCheckedChangeListener(null);

			theSwitch.setChecked(JottaBackupPreferenceManager.isAutoStore(currentTask.type));

			theSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

			// The listener reads this type to find which task and preference to change.
			theSwitch.setTag(row.type);

		}

	}

	public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView instanceof SwitchCompat) {
				SwitchCompat aSwitch = (SwitchCompat) buttonView;
				// Switches without a SyncType tag, or whose type has no task, are ignored.
				if (aSwitch.getTag() != null &&
						aSwitch.getTag() instanceof SyncType) {

					SyncType thisType = (SyncType) aSwitch.getTag();

					SyncTaskInfo currentTask = SyncCounterHolder.getTaskOfTtype(thisType);

					if (currentTask != null) {
						SyncType syncType = currentTask.type;
						if (buttonView.isChecked()) {
							currentTask.include = true;
							notifyDataSetChanged();
							JottaBackupPreferenceManager.enableAutoStore(syncType, syncronizeActivity);
						}
						else {
							currentTask.include = false;
							notifyDataSetChanged();
							JottaBackupPreferenceManager.disableAutoStore(syncType);
						}

						// A failure while scheduling the check is logged so it does not escape the
						// click handler.
						try {
							MyApplicationAbstract.checkSyncAndNotifyInFuture(5);
						}
						catch (Exception ex) {
							JottaLog.ex(ex);
						}
					}
				}
			}
		}
	};


}
