package com.elnebex.android.client.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;

/**
 * The local record of what has been backed up: one row per uploaded item, in the table its
 * SyncType names, and the queue of files shared to the app for upload.
 */
public class DBAdapter {

    private static final String DATABASE_NAME = "backup.db";
    private static final int DATABASE_VERSION = 1;

    private static final String MEDIA_TABLE = SyncType.IMAGE.dbTableName;
    private static final String[] ALL_TABLES = {SyncType.CONTACTS.dbTableName, MEDIA_TABLE,
            SyncType.SMS.dbTableName, SyncType.MMS.dbTableName, SyncType.UPLOADS.dbTableName};

    private final DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    /**
     * Media rows hold the MediaStore id, the path on the device, the modified date in ms, the size,
     * the type ("image", "audio", "video" or "camera_uploads") and the md5 sent. Contacts, SMS and
     * MMS rows hold the provider id and the md5. Queue rows hold the shared file's uri, the server
     * folder it goes to and whether it is uploaded (0 or 1).
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + MEDIA_TABLE + " (_id TEXT PRIMARY KEY, path TEXT, modified INTEGER, size INTEGER, type TEXT, md5 TEXT)");
            db.execSQL("CREATE TABLE " + SyncType.CONTACTS.dbTableName + " (_id TEXT PRIMARY KEY, md5 TEXT)");
            db.execSQL("CREATE TABLE " + SyncType.SMS.dbTableName + " (_id TEXT PRIMARY KEY, md5 TEXT)");
            db.execSQL("CREATE TABLE " + SyncType.MMS.dbTableName + " (_id TEXT PRIMARY KEY, md5 TEXT)");
            db.execSQL("CREATE TABLE " + SyncType.UPLOADS.dbTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, uploadBasePath TEXT, uploaded INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : ALL_TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    public DBAdapter(Context context) {
        DBHelper = new DatabaseHelper(context);
    }

    public DBAdapter open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    /**
     * Empties every table; open() first.
     */
    public void clearAllTables() {
        for (String table : ALL_TABLES) {
            db.delete(table, null, null);
        }
    }

    /**
     * The stored rows of one media type, with the columns id, path, modified date and size in that
     * order. open() first; the caller closes the cursor.
     */
    public Cursor getAllFromMediaTable(SyncType syncType) {
        return db.query(MEDIA_TABLE, new String[]{"_id", "path", "modified", "size"}, "type = ?",
                new String[]{syncType.getShortName()}, null, null, null);
    }

    /**
     * Deletes the rows of tableName, only those of the given type when type is not null. True when
     * at least minDeleted rows went; false when fewer did or the delete failed. open() first.
     */
    public boolean purge(String tableName, String type, int minDeleted) {
        try {
            int deleted;
            if (type == null) {
                deleted = db.delete(tableName, null, null);
            } else {
                deleted = db.delete(tableName, "type = ?", new String[]{type});
            }
            return deleted >= minDeleted;
        } catch (SQLException e) {
            JottaLog.ex(e);
            return false;
        }
    }
}
