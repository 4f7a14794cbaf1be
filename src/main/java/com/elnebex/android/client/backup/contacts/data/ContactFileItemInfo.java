/*
 * Describes one raw contact as a backup item keyed by its raw contact id. The constructor fixes
 * the type, the title and a temporary file path in the sync temp dir. makeFile reads the contact's
 * addresses, numbers and emails only when it is called, so the file shows the contact as it is
 * then, not as it was when the item was created.
 */
package com.elnebex.android.client.backup.contacts.data;

import android.content.ContentValues;

import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.backup.contacts.ContactsReaderWriter;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncType;

import java.io.File;

/**
 * A raw contact to back up. makeFile reads its addresses, numbers and emails and writes them to a
 * temporary file in the format of BackupUtil.writeContactFile.
 */
public class ContactFileItemInfo extends AbstractFileItemInfo {

    private int rawContactId;
    private String name;
    private String accountType;
    private String accountName;

    public ContactFileItemInfo(int rawContactId, String name, String accountType, String accountName) {
        this.rawContactId = rawContactId;
        this.name = name;
        this.accountType = accountType;
        this.accountName = accountName;
        this.syncType = SyncType.CONTACTS;
        // For example, raw contact id 17 gives the title contact_17.json, and the same name in the
        // temp dir.
        this.title = "contact_" + rawContactId + ".json";
        this.localPath = new File(SyncConstants.getTempDir(), title).getAbsolutePath();
        this.isTempFile = true;
    }

    @Override
    public File makeFile() throws Exception {
        Contact contact = new Contact(name, accountType, accountName,
                ContactsReaderWriter.getAddressesForContact(rawContactId),
                ContactsReaderWriter.getPhoneNumbersForContact(rawContactId),
                ContactsReaderWriter.getEmailsForContact(rawContactId));
        File file = new File(localPath);
        BackupUtil.writeContactFile(contact, file);
        return file;
    }

    @Override
    public String getDbLookupValue() {
        // The id as a string, the same value makeDBContentValues stores under _id.
        return "" + rawContactId;
    }

    @Override
    public ContentValues makeDBContentValues() {
        // Stores only the id and the md5 of the made file, unlike media items, which also keep the
        // path, size and date.
        ContentValues cv = new ContentValues();
        cv.put("_id", rawContactId);
        cv.put("md5", md5);
        return cv;
    }
}
