/*
 * Builds the public link of a shared file from its link code and offers it, through the system
 * chooser, to any app that accepts plain text.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.utility.StringUtil;

/**
 * Sends the public link of a shared file with any app that takes text.
 */
public class SendShareLinkFileManipulation extends FileManipulation {

    private String publicLinkCode;

    public SendShareLinkFileManipulation(Context context, String publicLinkCode) {
        super(context);
        this.publicLinkCode = publicLinkCode;
    }

    /**
     * The public page of a link is https://www.elnebex.com/p/CODE.
     */
    private String getPublicLink() {
        return Configuration.HTTPS_SCHEME + "://" + Configuration.SERVER_HOST_DOWNLOAD + "/p/" + publicLinkCode;
    }

    @Override
    public void doAction() {
        // Logs the action first. The logged file path is null, because this action is built
        // without a file item.
        super.doAction();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getPublicLink());
        // The chooser makes the user pick a target app each time, under the
        // share_link_chooser_title string.
        context.startActivity(Intent.createChooser(sendIntent,
                StringUtil.getString(R.string.share_link_chooser_title)));
    }
}
