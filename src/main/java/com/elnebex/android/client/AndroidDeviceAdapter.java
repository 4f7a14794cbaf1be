/*
 * Adapts a list of upload items to list rows, one inflated row per position that shows the item's
 * title. Each item is cast to DeviceInfo when its row is drawn.
 */
package com.elnebex.android.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;

import java.util.List;

public class AndroidDeviceAdapter extends BaseAdapter {

    private Context context;
    private List<UploadListItem> androidDevices;
    public AndroidDeviceAdapter(Context context, List<UploadListItem> androidDevices){
        this.context = context;
        this.androidDevices = androidDevices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = mInflater.inflate(R.layout.android_device_row, null);
        // The list is typed as UploadListItem, but every item must be a DeviceInfo here, or this
        // cast throws ClassCastException when that row is drawn.
        DeviceInfo device = (DeviceInfo) androidDevices.get(position);

        TextView deviceName = (TextView) row.findViewById(R.id.android_device_name);
        deviceName.setText(device.title);
        return row;
    }

    @Override
    public int getCount() {
        return androidDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return androidDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids follow list order rather than staying with an item.
        return position;
    }
}
