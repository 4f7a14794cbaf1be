/*
 * Shows one row per task in RestoreCounterHolder.__loadedCountTasks, so list position maps
 * directly to list index. Each row's text, live status widget and checkbox are bound from the
 * shared SyncTaskInfo that RestoreCounterHolder holds for the row's type, so the checkbox shows
 * that record's include flag. When the user toggles a checkbox, the listener writes include back
 * to that record, refreshes the list and broadcasts "RESTORE_TASK_CHECKED". Checking SMS or MMS
 * can also broadcast a request for the default-SMS dialog. Checkboxes are hidden for empty tasks
 * and cannot be changed while a restore runs or before every task has loaded.
 */
package com.elnebex.android.client.restore;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

/**
 * The RestoreViewAdapter class displays one row per restorable task type, each with a checkbox to include or exclude
 * it from the restore.
 */
public class RestoreViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	

	public RestoreViewAdapter(RestoreActivity restoreActivity) {
		mInflater = (LayoutInflater) restoreActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


    /**
     * One listener is shared by every row; it finds its task through the SyncType tag that
     * updateHolder puts on the checkbox. It ignores all changes while Configuration reports a
     * restore in progress.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override 
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // if settings not disabled
            if (!Configuration.isRestoring() && buttonView instanceof CheckBox) {
                CheckBox aCheckBox = (CheckBox) buttonView;
                if (aCheckBox.getTag() != null && aCheckBox.getTag() instanceof SyncType) {
                    SyncType thisType = (SyncType) aCheckBox.getTag();
                    // Looks the task up by type, so the change lands on the shared record in
                    // RestoreCounterHolder that later rebinds read from.
                    SyncTaskInfo currentTask = RestoreCounterHolder.getTaskOfTtype(thisType);
                    // task actually exists
                    if (currentTask != null) {

                        if (buttonView.isChecked()) {
                            currentTask.include = true;
                            // Rebinding after the change is safe because updateHolder detaches
                            // this listener before it calls setChecked, so the refresh does not
                            // fire onCheckedChanged again.
                            notifyDataSetChanged();
                            // this will only show on API > 18 when not the default SMS handler
                            showChangeDefaultSMSDialog(currentTask);
                        } else {
                            currentTask.include = false;
                            notifyDataSetChanged();
                        } 
                        // Sent after both checking and unchecking, so listeners hear about every
                        // change to include.
                        MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(
                                "RESTORE_TASK_CHECKED"));
                    }
                }
            }
        }
    };

    /**
     * Test if we need to get the user to change the default app for handling SMS. This will only execute if the user
     * checks the option to include SMS
     */
    private void showChangeDefaultSMSDialog(SyncTaskInfo taskInfo) {
        // only show for KITKAT and later
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // but don't show if already in force
            if (!MyApplicationAbstract.isDefaultSMSApp()) {
                // Reached only on API 19 or later, when the app is not the default SMS handler.
                // Unchecking never reaches here.
                if (taskInfo.type.equals(SyncType.SMS) || taskInfo.type.equals(SyncType.MMS)) {
                    MyApplicationAbstract.getAppContext().sendBroadcast(
                            new Intent("SHOW_CHANGE_DEFAULT_SMS_DIALOG"));
                }
            }
        }

    }

	@Override
	public boolean isEnabled(int position) {
		// No row acts as a clickable list item, so input comes only through the row's checkbox.
		return false;
	}

	/**
	 * Attaches the holder as the view's tag, and getView reads it back from there on recycled
	 * views.
	 */
	public View newView(final ViewGroup parent) {
		View view = mInflater.inflate(R.layout.restore_option_row, parent, false);
		final RestoreRowViewHolder holder = new RestoreRowViewHolder(view);
		view.setTag(holder);
		return view;
	}


	class RestoreRowViewHolder {

		TextView type;
		CheckBox theCheckBox;
		RestoreRowLiveStatus syncRowLiveStatus;

		RestoreRowViewHolder(View view) {
            type = (TextView) view.findViewById(R.id.presync_type);
            theCheckBox = (CheckBox) view.findViewById(R.id.restore_row_checkbox);
            syncRowLiveStatus = (RestoreRowLiveStatus) view.findViewById(R.id.restore_row_live_status_widget);
            // Sets the checkbox label to white.
            theCheckBox.setTextColor(Color.parseColor("#FFFFFF"));

        }


        public void updateHolder(SyncTaskInfo row) {
            // Only typeName comes from the passed row; include and the file count are read from
            // the task found by type.
            SyncTaskInfo currentTask = RestoreCounterHolder.getTaskOfTtype(row.type);

            type.setText(row.typeName);
            syncRowLiveStatus.updateRow(currentTask);

            // A recycled view still carries the listener from its last row. Without this,
            // setChecked below would fire it and overwrite include on whichever task the old tag
            // named.
            theCheckBox.setOnCheckedChangeListener(null);
            theCheckBox.setChecked(currentTask.include);
            // don't display the checkbox if empty
            if (currentTask.totalNumberOfFiles == 0) {
                theCheckBox.setEnabled(false);
                theCheckBox.setVisibility(View.INVISIBLE);
            } else {
                theCheckBox.setEnabled(true);
                theCheckBox.setVisibility(View.VISIBLE);
            }
            // don't allow enabling
            // - if details are currently loading or were not loaded correctly
            // - if restoration is currently running
            if (Configuration.isRestoring() || !RestoreCounterHolder.allTasksLoaded()) {
                // In this branch the listener stays detached, so the checkbox cannot write back to
                // the task.
                theCheckBox.setEnabled(false);
            } else {
                theCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            }

            // for later reference
            theCheckBox.setTag(row.type);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the row straight from the shared list by position; getCount returns the same
        // list's size, so the two must stay in step.
        SyncTaskInfo row = RestoreCounterHolder.__loadedCountTasks.get(position);

        View view;
        if (row == null) {
            view = null;
        } else {
            // A recycled view already has its holder in its tag, so it only needs rebinding.
            view = convertView;
            if (view == null) {
                view = newView(parent);

                // set saved state:
                RestoreRowViewHolder holder = (RestoreRowViewHolder) view.getTag();
                SyncTaskInfo currentTask = RestoreCounterHolder.getTaskOfTtype(row.type);

                holder.updateHolder(currentTask);
            } else {
                // get view as fetched from holder
                RestoreRowViewHolder holder = (RestoreRowViewHolder) view.getTag();
                if (holder != null) {
                    holder.updateHolder(row);
                }
            }

        }

        return view;
    }

    @Override
    public int getCount() {
        return RestoreCounterHolder.__loadedCountTasks.size();
    }
    
    @Override
    public SyncTaskInfo getItem(int position) {
        return RestoreCounterHolder.__loadedCountTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids follow list order.
        return position;
    }



}
