/*
 * Hands a local file to other installed apps: once the base class's doAction has run, it builds a
 * view intent for the file and lets the user pick an app.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.utility.StringUtil;

import java.io.File;

/**
 * Open files with apps.
 */
public class OpenFileWithApps extends FileManipulation {
    public OpenFileWithApps(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
        super(context, fileInfo, localFilePath);
    }

    @Override
    public void doAction() {
        super.doAction();

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // The file URI comes from localFilePath, while the MIME type from fileInfo decides which
        // apps can handle it.
        viewIntent.setDataAndType(Uri.fromFile(new File(localFilePath)), fileInfo.mimeType);
        // createChooser shows a titled picker each time instead of using a default app.
        context.startActivity(Intent.createChooser(viewIntent,
                StringUtil.getString(R.string.open_with_file_menu)));
    }
}
