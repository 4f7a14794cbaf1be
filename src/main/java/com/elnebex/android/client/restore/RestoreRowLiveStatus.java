package com.elnebex.android.client.restore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncTaskInfo;

/**
 * Live status of one restore row: how many of the files the server holds for the type have been
 * restored so far, e.g. "3 of 10".
 */
public class RestoreRowLiveStatus extends TextView {

	public RestoreRowLiveStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateRow(SyncTaskInfo syncTaskInfo) {
		setText(getContext().getString(R.string.restore_row_status, syncTaskInfo.filesUploaded.get(), syncTaskInfo.totalNumberOfFiles));
	}
}
