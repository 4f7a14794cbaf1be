package com.elnebex.android.client.data;

import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.StringUtil;

/**
 * The first row of a folder chooser below the device level; a tap on it goes up one folder.
 */
public class BrowseBackButtonFileItem extends UploadListItem {

    public BrowseBackButtonFileItem() {
        this.type = ItemType.BROWSE_BACK_TO_PARENT_BUTTON;
        this.title = StringUtil.getString(R.string.browse_back_to_parent);
    }
}
