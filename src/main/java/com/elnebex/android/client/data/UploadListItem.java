package com.elnebex.android.client.data;

import com.elnebex.android.client.R;

/**
 * Base of every row the browser lists: devices, mount points, folders, shared folders and files.
 */
public abstract class UploadListItem {

    public enum ItemType {
        PICTURE, MUSIC, VIDEO, PDF, PRESENTATION, RICHTEXT, SPREADSHEET, TEXT, WORD, XML, ZIP, UNKNOWN,
        FOLDER, SHARED_FOLDER, DEVICE, MOUNTPOINT, BROWSE_BACK_TO_PARENT_BUTTON
    }

    public String title;
    public String description;
    public ItemType type;
    // Path of the item on the server, "/<user>/..." for folders or the full URL for files
    public String url;
    // For virtual devices: the folder under "/<user>/Jotta/" they stand for
    public String realPath;
    public int sortOrder;
    // Set by the parser for items listed in the trash
    public boolean inTrash;

    public boolean isInTrash() {
        return inTrash;
    }

    /**
     * Icon of the row, chosen by the item type.
     */
    public int getImageResourceId() {
        switch (type) {
            case PICTURE:
                return R.drawable.item_picture;
            case MUSIC:
                return R.drawable.item_music;
            case VIDEO:
                return R.drawable.item_video;
            case PDF:
                return R.drawable.item_pdf;
            case PRESENTATION:
                return R.drawable.item_presentation;
            case RICHTEXT:
                return R.drawable.item_richtext;
            case SPREADSHEET:
                return R.drawable.item_spreadsheet;
            case TEXT:
                return R.drawable.item_text;
            case WORD:
                return R.drawable.item_word;
            case XML:
                return R.drawable.item_xml;
            case ZIP:
                return R.drawable.item_zip;
            case FOLDER:
                return R.drawable.item_folder;
            case SHARED_FOLDER:
                return R.drawable.item_shared_folder;
            case DEVICE:
                return R.drawable.item_device;
            case MOUNTPOINT:
                return R.drawable.item_mountpoint;
            case BROWSE_BACK_TO_PARENT_BUTTON:
                return R.drawable.item_back;
            default:
                return R.drawable.item_unknown;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{title=" + title + ", type=" + type + ", url=" + url + "}";
    }
}
