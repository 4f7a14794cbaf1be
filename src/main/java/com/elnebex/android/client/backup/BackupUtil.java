/*
 * Turns contacts and messages into JSON files and back, and lists the sync options for the backup
 * screen. Writers build a JSONObject and pass it to writeFile, which stores it as UTF-8 text.
 * Readers load it through readFile and readAll and rebuild a Contact or ContentValues rows.
 * Message rows go column by column through rowToJson, which reads every value as a string.
 * jsonToValues gives them back as string ContentValues, so column types are not kept in the file.
 * An MMS file also holds address rows and part rows.
 */
package com.elnebex.android.client.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.contacts.data.AddressData;
import com.elnebex.android.client.backup.contacts.data.Contact;
import com.elnebex.android.client.backup.contacts.data.EmailData;
import com.elnebex.android.client.backup.contacts.data.PhoneNumber;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The backup types, and the file format of the items that are not files on the device: one JSON
 * object per contact, SMS or MMS. Each writer has its reader here, for the restore.
 */
public class BackupUtil {

    /**
     * The types the backup screen shows, in this order. LocalFilesCountTask can count exactly these.
     */
    private static final SyncType[] BACKUP_TYPES = {SyncType.CONTACTS, SyncType.IMAGE, SyncType.AUDIO,
            SyncType.VIDEO, SyncType.SMS, SyncType.MMS};

    /**
     * New task objects on every call, since callers fill and keep them. A restore leaves out the
     * types in MyApplicationAbstract.filteredRestoreSyncTypes.
     */
    public static List<SyncTaskInfo> getSyncOptions(SyncAction action) {
        List<SyncTaskInfo> options = new ArrayList<SyncTaskInfo>();
        for (SyncType type : BACKUP_TYPES) {
            // A backup lists all six types, while a restore skips the filtered ones. The list
            // keeps the order of BACKUP_TYPES.
            if (SyncAction.RESTORE.equals(action) && MyApplicationAbstract.filteredRestoreSyncTypes.contains(type)) {
                continue;
            }
            options.add(new SyncTaskInfo(type.getLocalizedName(), type, action));
        }
        return options;
    }

    /**
     * Writes the three arrays even when they are empty, so readContactFile always finds the
     * numbers, emails and addresses keys.
     */
    public static void writeContactFile(Contact contact, File file) throws Exception {
        JSONObject json = new JSONObject();
        // put() leaves out a null value, and the readers give null back for a missing key.
        json.put("name", contact.getName());
        json.put("accountType", contact.getAccountType());
        json.put("accountName", contact.getAccountName());

        JSONArray numbers = new JSONArray();
        for (PhoneNumber phoneNumber : contact.getNumbers()) {
            // type is an int and always written, which is why readContactFile can use getInt. A
            // null number or label leaves its key out.
            numbers.put(new JSONObject().put("number", phoneNumber.getPhoneNumber())
                    .put("type", phoneNumber.getType()).put("label", phoneNumber.getLabel()));
        }
        json.put("numbers", numbers);

        JSONArray emails = new JSONArray();
        for (EmailData email : contact.getEmails()) {
            emails.put(new JSONObject().put("address", email.getAddress())
                    .put("type", email.getType()).put("label", email.getLabel()));
        }
        json.put("emails", emails);

        JSONArray addresses = new JSONArray();
        for (AddressData address : contact.getAddresses()) {
            addresses.put(new JSONObject().put("address", address.getAddress()).put("type", address.getType()));
        }
        json.put("addresses", addresses);

        writeFile(file, json);
    }

    /**
     * Throws if a file lacks any of the three arrays or an entry lacks type. Missing string keys
     * come back as null through optString(key, null), not as an empty string.
     */
    public static Contact readContactFile(File file) throws Exception {
        JSONObject json = readFile(file);

        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        JSONArray array = json.getJSONArray("numbers");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.setPhoneNumber(o.optString("number", null));
            phoneNumber.setType(o.getInt("type"));
            phoneNumber.setLabel(o.optString("label", null));
            numbers.add(phoneNumber);
        }

        List<EmailData> emails = new ArrayList<EmailData>();
        array = json.getJSONArray("emails");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            EmailData email = new EmailData();
            email.setAddress(o.optString("address", null));
            email.setType(o.getInt("type"));
            email.setLabel(o.optString("label", null));
            emails.add(email);
        }

        List<AddressData> addresses = new ArrayList<AddressData>();
        array = json.getJSONArray("addresses");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AddressData address = new AddressData();
            address.setAddress(o.optString("address", null));
            address.setType(o.getInt("type"));
            addresses.add(address);
        }

        // The Contact constructor takes the addresses before the numbers and emails.
        return new Contact(json.optString("name", null), json.optString("accountType", null),
                json.optString("accountName", null), addresses, numbers, emails);
    }

    /**
     * Writes the message row with this id from contentUri. An MMS also gets its addresses and its
     * parts, a part with binary content (an image, ...) with that content in base64.
     */
    public static void writeMessageFile(SyncType syncType, Uri contentUri, String id, File file) throws Exception {
        ContentResolver resolver = MyApplicationAbstract.getAppContext().getContentResolver();
        JSONObject json = new JSONObject();

        // Looks up the single row whose _id equals id, passed as a selection argument.
        Cursor c = resolver.query(contentUri, null, "_id = ?", new String[]{id}, null);
        try {
            // A missing row throws before anything is written, so no half-made file is left.
            if (c == null || !c.moveToFirst()) {
                throw new Exception("No message " + id + " in " + contentUri);
            }
            // The provider gives a restored message a new id and thread.
            json.put("values", rowToJson(c, "_id", "thread_id"));
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // An SMS file holds only values. An MMS also gets addresses and parts.
        if (SyncType.MMS.equals(syncType)) {
            JSONArray addresses = new JSONArray();
            c = resolver.query(Uri.withAppendedPath(BackupConstants.MMS_CONTENT_URI, id + "/addr"), null, null, null, null);
            try {
                // A null cursor gives an empty array rather than an error.
                while (c != null && c.moveToNext()) {
                    addresses.put(rowToJson(c, "_id", "msg_id"));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            json.put("addresses", addresses);

            JSONArray parts = new JSONArray();
            c = resolver.query(BackupConstants.MMS_PART_CONTENT_URI, null, "mid = ?", new String[]{id}, null);
            try {
                while (c != null && c.moveToNext()) {
                    JSONObject part = new JSONObject();
                    // _data is left out because it is a file path on this device. The content
                    // itself is stored under data below.
                    part.put("values", rowToJson(c, "_id", "mid", "_data"));
                    // Only a part with binary content has a file (_data); a text part has its text.
                    int dataIndex = c.getColumnIndex("_data");
                    if (dataIndex != -1 && c.getString(dataIndex) != null) {
                        Uri partUri = Uri.withAppendedPath(BackupConstants.MMS_PART_CONTENT_URI, c.getString(c.getColumnIndex("_id")));
                        // NO_WRAP writes one unbroken base64 line. readMmsParts decodes with the
                        // same flag.
                        part.put("data", Base64.encodeToString(readAll(resolver.openInputStream(partUri)), Base64.NO_WRAP));
                    }
                    parts.put(part);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            json.put("parts", parts);
        }

        // The file is written only after every query has succeeded.
        writeFile(file, json);
    }

    /**
     * The SMS row, or the MMS pdu row, without _id and thread_id; every value is a string.
     */
    public static ContentValues readMessageValues(File file) throws Exception {
        return jsonToValues(readFile(file).getJSONObject("values"));
    }

    /**
     * The rows of content://mms/<id>/addr, without _id and msg_id.
     */
    public static List<ContentValues> readMmsAddresses(File file) throws Exception {
        List<ContentValues> addresses = new ArrayList<ContentValues>();
        // An SMS file has no addresses key, so reading it here throws.
        JSONArray array = readFile(file).getJSONArray("addresses");
        for (int i = 0; i < array.length(); i++) {
            addresses.add(jsonToValues(array.getJSONObject(i)));
        }
        return addresses;
    }

    /**
     * The rows of content://mms/part, without _id, mid and _data. A part with binary content holds
     * it as byte[] under "data", which is no column: take it out before inserting the part.
     */
    public static List<ContentValues> readMmsParts(File file) throws Exception {
        List<ContentValues> parts = new ArrayList<ContentValues>();
        // As with addresses, this throws for an SMS file, which has no parts key.
        JSONArray array = readFile(file).getJSONArray("parts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject part = array.getJSONObject(i);
            ContentValues values = jsonToValues(part.getJSONObject("values"));
            // Only binary parts have data. A text part keeps its text among its column values.
            if (part.has("data")) {
                // This value alone is a byte[]; every other value is a string.
                values.put("data", Base64.decode(part.getString("data"), Base64.NO_WRAP));
            }
            parts.add(values);
        }
        return parts;
    }

    /**
     * Columns named in leftOutColumns are skipped. A column whose value is null is also dropped,
     * because put() leaves out a null value. On restore that column is then not set at all.
     */
    private static JSONObject rowToJson(Cursor c, String... leftOutColumns) throws Exception {
        List<String> leftOut = Arrays.asList(leftOutColumns);
        JSONObject values = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!leftOut.contains(c.getColumnName(i))) {
                values.put(c.getColumnName(i), c.getString(i));
            }
        }
        return values;
    }

    /**
     * getString turns each stored value into a string, so every value in the result is a string.
     */
    private static ContentValues jsonToValues(JSONObject json) throws Exception {
        ContentValues values = new ContentValues();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, json.getString(key));
        }
        return values;
    }

    /**
     * Replaces any file already at that path. The writer is closed in finally, even when the write
     * fails.
     */
    private static void writeFile(File file, JSONObject json) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(json.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Reads the whole file into memory before parsing. A file that is not a JSON object makes the
     * constructor throw.
     */
    private static JSONObject readFile(File file) throws Exception {
        return new JSONObject(new String(readAll(new FileInputStream(file)), "UTF-8"));
    }

    /**
     * Takes ownership of in and always closes it. It copies in chunks of up to 8192 bytes until
     * read returns -1; for example, 20000 bytes are read as 8192, 8192 and 3616.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int numRead;
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
