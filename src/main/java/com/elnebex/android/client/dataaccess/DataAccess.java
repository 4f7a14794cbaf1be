package com.elnebex.android.client.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Data Access is the class handling database access like SQLLite in Android and
 * provide interface for accessing local files, file paths and so on.
 * 
 * In order to get the instance, call DataAccess.getInstance() method.
 */

public class DataAccess {
	/*---------start of variables declaration-------------*/
	/**
	 * instance of data access
	 */
	private static DataAccess instance;

	/**
	 * instance of database adapter
	 */
	private static DBAdapter db;

	/*---------end of variables declaration-------------*/
	/*---------start of getter/setter-------------*/
	public static DataAccess getInstance() {
		// The constructor sets db on the first call. Later calls only recreate db, from the
		// application context, if it has been set back to null.
		if (instance == null) {
			instance = new DataAccess();
		} else {
			if (db == null) {
				db = new DBAdapter(MyApplicationAbstract.getAppContext());
			}
		}
		return instance;
	}

	/*---------end of getter/setter-------------*/
	/*---------start of initialization-------------*/
	protected DataAccess() {
		db = new DBAdapter(MyApplicationAbstract.getAppContext());
	}

	/*---------end of initialization-------------*/
	/*---------start of customized method region-------------*/
	/**
	 * method to check if sd card is mounted
	 * 
	 * @return true if sd card is mounted, otherwise false
	 */
	public boolean checkSDCardIsMounted() {
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * method to get the file size
	 * 
	 * @param foler
	 *            the folder
	 * @return total file size in bytes
	 */
	public long getFileSize(File foler) {
		long foldersize = 0;

		File[] filelist = foler.listFiles();
		// listFiles returns null when foler is not a directory or cannot be read. The loop then
		// runs zero times and the result is 0.
		for (int i = 0; i < (filelist != null ? filelist.length : 0); i++) {
			if (filelist[i].isDirectory()) {
				// Subfolders are summed recursively. Directory entries add nothing of their own,
				// only the lengths of the files under them.
				foldersize += getFileSize(filelist[i]);
			} else {
				foldersize += filelist[i].length();
			}
		}

		return foldersize;
	}

	/**
	 * method to delete file from file absolute path
	 * 
	 * @param filePath
	 *            absolute path of a file
	 */
	public void deleteFileByPath(String filePath) {
		File file = new File(filePath);
		// delete file only
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * method to get the home folder of the current user, creating it if missing
	 * 
	 * @return the directory of corresponding user
	 */
	public File getHomeFolder() {
		String homeFolder = Configuration.INITIAL_CLIENT_PATH
				+ SettingManager.getInstance().getUsername();
		File dir = new File(Environment.getExternalStorageDirectory()
				+ homeFolder);
		if (dir.exists() == false) {
			// mkdir creates only this last level, so the parent folders of the home folder must
			// already exist.
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * method to create a local file by url path
	 * 
	 * this will create a directory from root path till the root folder of the
	 * file then create the file itself it the file has already been
	 * created/existed, we override the content.
	 * 
	 * @param path
	 * @return the file corresponding to path
	 * @throws IOException
	 * @throws StorageMediaErrorException 
	 */
	public File createLocalFile(String path) throws IOException, StorageMediaErrorException {

		String filePath = Utility.convertServer2LocalFolder(path);
		String[] filePathFolders = filePath.split("/");
		String reconstructPath = "/";
		// Every segment except the last one, which is the file name, is created one level at a
		// time from the root. For example, "a/b/c.txt" checks or creates /a and then /a/b.
		for (int i = 0; i < filePathFolders.length - 1; i++) {
			reconstructPath += filePathFolders[i];
			File file = new File(reconstructPath);
			if (!file.exists()) {
				boolean success = file.mkdir();
				// another download may have made the same folder in the meantime
				if (!success && !file.isDirectory()) {
					throw new IOException("Could not create dir! file path:" + file.getAbsolutePath());
				}
			}

			reconstructPath += "/";
		}

		if (MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST
				) {
			filePath = MyApplicationAbstract.TEST_DATA_DIR
					+ filePath.substring(filePath
							.indexOf(Configuration.INITIAL_CLIENT_PATH));
		}
		File file = new File(filePath);
		if (!file.exists()) {
			boolean success = false;
			try {
				if (MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST){

					file.getParentFile().mkdirs();
				}
				success = file.createNewFile();
			} catch (IOException e) {
				// The original exception is only printed. Callers receive a new IOException with a
				// generic message.
				e.printStackTrace();
				throw new IOException("Could not create file!");
			}
			// the file could not be created, such as when the file system
			// does not allow this operation
			if (!success) {
				throw new IOException("Could not create file!");
			}
		} else {
			// An existing file is deleted and recreated so that the caller always starts from an
			// empty file.
			boolean success = file.delete();

			if (!success) {
				throw new IOException("Could not delete file!");
			}
			
			success = file.createNewFile();

			if (!success) {
				throw new IOException("Could not create file!");
			}
		}

		return file;
	}

	/**
	 * Initialize the database, if db is null
	 * 
	 * @param context
	 */
	public void initializeDatabase(Context context) {
		if (db == null) {
			db = new DBAdapter(context);
		}
	}

	/**
	 * clear all tables of the database
	 */
	public void clearAllTables() {
		// Each call opens the database and closes it again around its single operation.
		db.open();
		db.clearAllTables();
		db.close();
	}

	/**
	 * get all from media table as list
	 * 
	 * @param syncType
	 *            the type of media <BR>
	 *            PHOTO - for picture type <BR>
	 *            VIDEO - for video type
	 * @return list of all media file items in the table
	 */
	public ArrayList<MediaFileItemInfo> getAllFromMediaTableAsList(
			SyncType syncType) {
		ArrayList<MediaFileItemInfo> output = new ArrayList<MediaFileItemInfo>();

		db.open();
		try {
			Cursor c = db.getAllFromMediaTable(syncType);
			if (c.moveToFirst()) {
				do {
					MediaFileItemInfo mediaFileItemInfo = new MediaFileItemInfo();
					// Columns are read by position: 0 id, 1 local path, 2 modified date, 3 size.
					// The query's column order must match.
					mediaFileItemInfo.id = c.getString(0);
					mediaFileItemInfo.localPath = c.getString(1);
					mediaFileItemInfo.modifiedDate = c.getLong(2);
					mediaFileItemInfo.fileSize = c.getLong(3);
					mediaFileItemInfo.syncType = syncType;

					output.add(mediaFileItemInfo);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			// Any failure is only logged, and the items read so far are returned. This can be an
			// empty list.
			JottaLog.d(e.getMessage());
		}
		db.close();
		return output;
	}

	/**
	 * method to purge records from a backup table
	 * @param tablename
	 * @param type
	 * @return the result of the purge
	 */
	public boolean purgeBackupTable(String tablename, String type) {
		db.open();
		boolean result = db.purge(tablename, type, 0);
		db.close();
		return result;
	}
	

	/*---------end of customized method region-------------*/
}
