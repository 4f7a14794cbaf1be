package com.elnebex.android.client.backup;

import android.net.Uri;

/**
 * Provider URIs of the messages that are backed up. Only the inbox and the sent box are read.
 */
public class BackupConstants {

    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");
    public static final Uri SMS_SENT_CONTENT_URI = Uri.parse("content://sms/sent");

    public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
    public static final Uri MMS_INBOX_CONTENT_URI = Uri.parse("content://mms/inbox");
    public static final Uri MMS_SENT_CONTENT_URI = Uri.parse("content://mms/sent");
    public static final Uri MMS_PART_CONTENT_URI = Uri.parse("content://mms/part");
}
