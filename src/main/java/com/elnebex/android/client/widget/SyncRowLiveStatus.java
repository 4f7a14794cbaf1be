package com.elnebex.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncTaskInfo;

/**
 * The live status of a backup row: how many of the type's items on the phone are backed up.
 */
public class SyncRowLiveStatus extends TextView {

    public SyncRowLiveStatus(Context context) {
        super(context);
    }

    public SyncRowLiveStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateRow(SyncTaskInfo syncTaskInfo) {
        if (syncTaskInfo == null) {
            setText("");
        } else {
            setText(getContext().getString(R.string.sync_row_status, syncTaskInfo.filesUploaded.get(), syncTaskInfo.totalNumberOfFiles));
        }
    }
}
