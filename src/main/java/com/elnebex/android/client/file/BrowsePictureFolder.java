/*
 * Opens a picture in the app's own image screen: once the base class's doAction has run, it starts
 * ImageDetailActivity for the file.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.filebrowser.ImageDetailActivity;

/**
 * open image using image viewer.
 */
public class BrowsePictureFolder extends FileManipulation {

    public BrowsePictureFolder(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
        super(context, fileInfo, localFilePath);
    }

    @Override
    public void doAction() {
        super.doAction();

        // go to view picture intent
        Intent i = new Intent(context, ImageDetailActivity.class);
        // The screen gets the path under the "extra_image" key, taken from fileInfo.localPath
        // rather than the localFilePath passed to the constructor.
        i.putExtra("extra_image", fileInfo.localPath);
        context.startActivity(i);
    }

}
