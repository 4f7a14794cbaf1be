/*
 * Shows a browse list of UploadListItem rows, each with an icon or picture thumbnail, a title and,
 * for file-like items, a modified date and a size. getView inflates a row once, keeps its child
 * views in a FileViewHolder stored as the view tag, and refills the holder on every bind through
 * updateHolder. The list given to the constructor is also the ArrayAdapter's backing list, so
 * updateItemInfoList and getView work on the same data.
 */
package com.elnebex.android.client.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.filebrowser.ImageFetcher;
import com.elnebex.android.client.utility.DateUtilities;
import com.elnebex.android.client.utility.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserListItemAdapter extends ArrayAdapter<UploadListItem> {
	
	private Context context;
	/**
	 * Same list object passed to super, so clear and add in updateItemInfoList change what getView
	 * reads by position.
	 */
	private ArrayList<UploadListItem> items;
	private ImageFetcher mImageFetcher = null;
	private LayoutInflater mInflater;
	
	/**
	 * Creates the adapter over the given items, using the fetcher for picture thumbnails.
	 */
	public FileBrowserListItemAdapter(Context context, int textViewResourceId,
			ArrayList<UploadListItem> objects, ImageFetcher imageFetcher) {

		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.items = objects;	
		this.mImageFetcher = imageFetcher;
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	/**
	 * Without a fetcher there is no cache, and nothing happens.
	 */
	public void clearThumbCache() {
		if (this.mImageFetcher!=null) {
			this.mImageFetcher.clearCache();
		}
	}

	/**
	 * updatedList must be a different list from the one given to the constructor, since clear
	 * empties that shared list before the loop would read it.
	 */
	public void updateItemInfoList(List<UploadListItem> updatedList) {
		
		this.clear();
		
		for (UploadListItem item : updatedList) {
			
			this.add(item);
			
		}
		
	}
	
	 @Override
     public boolean hasStableIds() {
         // Positions are not tied to items, because updateItemInfoList can replace the whole list.
         return false;
     }
	 
	class FileViewHolder {
		
		ProgressBar progressBar;
		
		TextView lbltitle;

		TextView lbldescription;

		TextView lblfileSize;

		ImageView imageView;


		FileViewHolder(View convertView, UploadListItem item){
		    lbltitle = ((TextView) convertView.findViewById(R.id.row_title));
		    lbldescription = ((TextView) convertView.findViewById(R.id.row_description));
		    lblfileSize = ((TextView) convertView.findViewById(R.id.row_size));
		    imageView =  ((ImageView) convertView.findViewById(R.id.row_icon));
		}
		
	}
	
	  /**
	   * The holder goes into the view tag so recycled rows skip the child lookups.
	   */
	  public View newView(UploadListItem item, ViewGroup parent) {
		     View v = mInflater.inflate(com.elnebex.android.client.R.layout.row, parent, false);
		     FileViewHolder holder = new FileViewHolder(v, item);
		     v.setTag(holder);
		     return v;
	   }

	   public void updateHolder(FileViewHolder holder, UploadListItem itemInfo) {
		   
		   AbstractFileItemInfo item = null;
		   
		   if (itemInfo instanceof AbstractFileItemInfo){
			   
			   item = (AbstractFileItemInfo)itemInfo;
		   }
		   
			// A thumbnail needs all three: a fetcher, a FileItemInfo, and the PICTURE type. Any
			// other case falls back to the type's static icon.
			if((this.mImageFetcher!=null) && (item instanceof FileItemInfo) && itemInfo.type.equals(UploadListItem.ItemType.PICTURE)){

				FileItemInfo fiitem = (FileItemInfo)itemInfo;

				mImageFetcher.loadImage(fiitem.localPath, holder.imageView);

			}else{
				
				// Clearing the background and icon removes any thumbnail left on a recycled row.
				holder.imageView.setBackgroundDrawable(null);
				holder.imageView.setImageResource(itemInfo.getImageResourceId());

			}

			holder.lbltitle.setText(itemInfo.title);
			holder.lbldescription.setText(itemInfo.description);


			// These types are containers or navigation rows, so they get no date or size line.
			if(itemInfo.type.equals(UploadListItem.ItemType.FOLDER) || itemInfo.type.equals(UploadListItem.ItemType.SHARED_FOLDER) ||
					itemInfo.type.equals(UploadListItem.ItemType.DEVICE) || itemInfo.type.equals(UploadListItem.ItemType.MOUNTPOINT) || itemInfo.type.equals(UploadListItem.ItemType.BROWSE_BACK_TO_PARENT_BUTTON)){
				
				
				
				//Show Nothing
				holder.lblfileSize.setVisibility(View.GONE);
				holder.lbldescription.setVisibility(View.GONE);
				
				
			}else{
				
				// For file items, the description set above is replaced by the friendly modified
				// date. Items that are not AbstractFileItemInfo keep their own description.
				if(item!=null){
				
					holder.lbldescription.setText(DateUtilities.getFriendlyDate(context, item.modifiedDate));
				
					holder.lblfileSize.setText(FileUtils.getHumanReadableSize(item.fileSize));
				
				}
				
				holder.lblfileSize.setVisibility(View.VISIBLE);				
				holder.lbldescription.setVisibility(View.VISIBLE);
			}
	}
			
	
		    @Override
	        public View getView(int position, View convertView, ViewGroup parent) {		    	

			UploadListItem uploadItem = items.get(position);
			View view = convertView;

			if(view == null){
				view = newView(uploadItem, parent);
				FileViewHolder viewHolder = (FileViewHolder)view.getTag();
				updateHolder(viewHolder, uploadItem);
			}else{               
				FileViewHolder viewHolder = (FileViewHolder)view.getTag();
				// A recycled view whose tag is not a holder is returned unchanged, showing its old
				// content.
				if(viewHolder!=null){				
					updateHolder(viewHolder, uploadItem);
				}
			}
			
			return view;
	    }

}
