/*
 * Turns a list of UploadListItem into list rows, one row per item. Taps and long presses on a row
 * are forwarded to an OnItemClickedListener with the row's item. FileItemInfo pictures get a
 * thumbnail loaded through the app's Picasso instance, and every other item gets its static icon.
 * Folder-like types hide the size and description views, while files show their modification date
 * and size. updateFiles swaps the backing list and redraws every row.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.utility.DateUtilities;
import com.elnebex.android.client.utility.FileUtils;

import java.util.List;

public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.ViewHolder> {

    private Context context;

    /**
     * Callbacks for row taps; the adapter calls them only when a non-null listener was given.
     */
    public interface OnItemClickedListener {
        public void onItemClicked(UploadListItem item);
        public void onItemLongClicked(UploadListItem item);
    }

    /**
     * The constructor and updateFiles keep the list they are given by reference, not as a copy, so
     * the caller and the adapter share it.
     */
    private List<UploadListItem> mValues;
    private final OnItemClickedListener mListener;

    public FileBrowserAdapter(Context context, List<UploadListItem> items, OnItemClickedListener listener) {
        this.context = context;
        mValues = items;
        mListener = listener;
    }

    public void updateFiles(List<UploadListItem> items) {
        this.mValues = items;
        // notifyDataSetChanged rebinds every visible row, because the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final UploadListItem itemInfo = mValues.get(position);

        // Listeners are set again on each bind, because a recycled holder would otherwise still
        // report the item it showed before.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClicked(itemInfo);
                }
            }
        });

        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // True is returned only when a listener took the long press; with no listener, the
                // event is left unconsumed.
                boolean eaten = false;
                if (mListener != null) {
                    mListener.onItemLongClicked(itemInfo);
                    eaten = true;
                }
                return eaten;
            }
        });

        AbstractFileItemInfo fileItemInfo = null;
        if (itemInfo instanceof AbstractFileItemInfo) {
            fileItemInfo = (AbstractFileItemInfo) itemInfo;
        }

        // Only FileItemInfo items of type PICTURE get a thumbnail. The image is loaded from
        // localPath with a query string appended, and the placeholder drawable shows until it
        // arrives.
        if (fileItemInfo instanceof FileItemInfo && itemInfo.type.equals(UploadListItem.ItemType.PICTURE)) {
            FileItemInfo fileItem = ((FileItemInfo) itemInfo);
            ElneBexApp.getPicasso()
                .load(fileItem.localPath + "?mode=thumb&ts=IOS2")
                .placeholder(R.drawable.picture)
                .into(holder.imageView);
        } else {
            // A load still pending from the picture this holder showed before would replace the icon.
            ElneBexApp.getPicasso().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(itemInfo.getImageResourceId());
        }

        holder.title.setText(itemInfo.title);
        // For file items this description is replaced below by the modification date; for
        // folder-like types it is hidden.
        holder.description.setText(itemInfo.description);

        // Folder-like items show neither size nor date
        if (itemInfo.type.equals(UploadListItem.ItemType.FOLDER) || itemInfo.type
            .equals(UploadListItem.ItemType.SHARED_FOLDER) || itemInfo.type
            .equals(UploadListItem.ItemType.DEVICE) || itemInfo.type
            .equals(UploadListItem.ItemType.MOUNTPOINT) || itemInfo.type
            .equals(UploadListItem.ItemType.BROWSE_BACK_TO_PARENT_BUTTON)) {
            holder.fileSize.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
        } else {
            // Files replace the description with a friendly form of modifiedDate and show fileSize
            // in readable units.
            if (fileItemInfo != null) {
                holder.description.setText(
                    DateUtilities.getFriendlyDate(context, fileItemInfo.modifiedDate));
                holder.fileSize.setText(FileUtils.getHumanReadableSize(fileItemInfo.fileSize));
            }

            // Visibility must be reset here, because a recycled holder may come from a folder row
            // where both views were hidden.
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the views of R.layout.row, looked up by ButterKnife from the ids in the annotations
     * when the holder is built.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.row_view) View contentView;
        @BindView(R.id.row_icon) ImageView imageView;
        @BindView(R.id.row_title) TextView title;
        @BindView(R.id.row_description) TextView description;
        @BindView(R.id.row_size) TextView fileSize;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
