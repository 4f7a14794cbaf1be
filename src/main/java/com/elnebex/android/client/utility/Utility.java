/*
 * Static helpers for the client's UI, storage and login flow: they build progress and alert
 * dialogs with localized text, classify file names by resource-defined endings, format byte
 * counts, resolve the local storage root and map server paths onto it, hash and read files, delete
 * directory trees, pick an unused device name, and send the user to the login screen when
 * credentials or auto-login are missing. Local paths are built on getLocalStoragePath, so its
 * mount check can make convertServer2LocalFolder and getLocalPath throw
 * StorageMediaErrorException. Credentials and the auto-login flag come from the SettingManager
 * singleton, and logOut clears auto-login before handing over to loginIfNeeded.
 */
package com.elnebex.android.client.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Scanner;

public class Utility{
    
    /**
     * Only configures a non-cancelable dialog and returns it unshown, so the caller shows and
     * dismisses it, for example through showDialogSafe and dismissDialogSafe.
     */
    public static ProgressDialog getCanelSyncProgressBar(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(StringUtil.getString(R.string.cancel_button));
        progressDialog.setMessage(StringUtil.getString(R.string.cancelSyncDialogMessage));
        progressDialog.setCancelable(false);
        
        return progressDialog;
    }
    
    /**
     * Like the cancel-sync dialog, the login, signup and create-device builders return unshown,
     * non-cancelable dialogs; login and signup set a message but no title.
     */
    public static ProgressDialog getLoginProgressBar(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringUtil.getString(R.string.loginDialogMessage));
        progressDialog.setCancelable(false);
        return progressDialog;
    }
    public static ProgressDialog getSignupProgressBar(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringUtil.getString(R.string.phone_loading));
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static ProgressDialog getCreateDeviceProgressBar(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(StringUtil.getString(R.string.initDeviceDialogTitle));
        progressDialog.setMessage(StringUtil.getString(R.string.initDeviceDialogMessage));
        progressDialog.setCancelable(false);
        return progressDialog;
    }
    /**
     * Overload without a listener, so the close button only dismisses the dialog.
     */
    public static AlertDialog.Builder getAlertDialog(Context context,String errorMessage) {
        return getAlertDialog(context, errorMessage, null);
    }

    /**
     * Logs the message at warning level, then returns an unshown builder titled alert_title with a
     * single negative close button.
     */
    public static AlertDialog.Builder getAlertDialog(Context context,String errorMessage, DialogInterface.OnClickListener onClickListener) {
        
        JottaLog.w("getAlertDialog errorMessage:"+errorMessage);
        
        // A no-op listener replaces null so the close button is always wired; AlertDialog still
        // dismisses itself on click.
        if(onClickListener == null){
            onClickListener =  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                }
            };
        }
        
        AlertDialog.Builder alert = null;

        // A null message is shown as the literal text "EMPTY" instead of a blank body.
        if (errorMessage != null) {
            alert = new AlertDialog.Builder(context).setTitle(StringUtil.getString(R.string.alert_title)).setMessage(errorMessage)
                    .setNegativeButton(StringUtil.getString(R.string.alert_close_button), onClickListener);

        } else {
            alert = new AlertDialog.Builder(context).setTitle(StringUtil.getString(R.string.alert_title)).setMessage("EMPTY")
            .setNegativeButton(StringUtil.getString(R.string.alert_close_button), onClickListener);
        }

        return alert;
    }

    /**
     * Tests the name against resource string arrays in a fixed order and returns the first match,
     * so an ending listed in two arrays goes to the earlier category (pictures first, zip last);
     * no match yields UNKNOWN.
     */
    public static UploadListItem.ItemType filterFile(String fileName) {
        UploadListItem.ItemType itemType;
        Resources res = MyApplicationAbstract.getAppContext().getResources();
        if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingPicture))) {
            itemType = UploadListItem.ItemType.PICTURE;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingMusic))) {
            itemType = UploadListItem.ItemType.MUSIC;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingVideo))) {
            itemType = UploadListItem.ItemType.VIDEO;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingPDF))) {
            itemType = UploadListItem.ItemType.PDF;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingPresentation))) {
            itemType = UploadListItem.ItemType.PRESENTATION;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingRichText))) {
            itemType = UploadListItem.ItemType.RICHTEXT;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingSpreadSheet))) {
            itemType = UploadListItem.ItemType.SPREADSHEET;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingText))) {
            itemType = UploadListItem.ItemType.TEXT;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingWord))) {
            itemType = UploadListItem.ItemType.WORD;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingXML))) {
            itemType = UploadListItem.ItemType.XML;
        } else if (checkEndsWithInStringArray(fileName, res.getStringArray(R.array.fileEndingZip))) {
            itemType = UploadListItem.ItemType.ZIP;
        } else {
            // default.
            itemType = UploadListItem.ItemType.UNKNOWN;
        }
        return itemType;
    }

	/**
	 * Binary unit sizes, each step 1024 times the previous, so T is 2^40 bytes.
	 */
	private static final long T = 1024L * 1024L * 1024L * 1024L;
	private static final long G = 1024L * 1024L * 1024L;
	private static final long M = 1024L * 1024L;
	private static final long K = 1024L;

	/**
	 * Picks the largest unit the value reaches; e.g. 1,572,864 is below G but at least M, so it
	 * becomes "1.5 MB". Zero is reported as "0 MB" rather than "0 B", and any negative value is
	 * shown as unlimited storage.
	 */
	public static String convertToStringRepresentation(final long value) {
		final long[] dividers = new long[] { T, G, M, K, 1 };
		final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
		String result = null;
		try {
			if (value == 0) {
				return "0 MB";
			} else if (value < 0) {
				return StringUtil.getString(R.string.unlimited_storage);
			}
			// Dividers run from largest to smallest and end with 1, so every positive value
			// matches once before the break; 500 gives "500 B".
			for (int i = 0; i < dividers.length; i++) {
				final long divider = dividers[i];
				if (value >= divider) {
					result = format(value, divider, units[i]);
					break;
				}
			}
		} catch (Exception e) {
			return "0 MB";
		}

		return result;
	}

	/**
	 * The pattern groups thousands and keeps at most one fractional digit; e.g. 1536 with divider
	 * K gives 1536 / 1024 = "1.5 KB". Separators follow the default locale.
	 */
	private static String format(final long value, final long divider, final String unit) {
		final double result = divider > 1 ? (double) value / (double) divider : (double) value;
		return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	}

    /*
     * File-type filter: true if the lowercased name ends with one of the given endings.
     */
    private static boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
        // Only the candidate name is lowercased, so endings in the arrays must be lowercase to
        // match; an ending ".jpg" matches "PHOTO.JPG", while ".JPG" would match nothing. Matching
        // is a plain suffix test.
        for (String aEnd : fileEndings) {
            if (checkItsEnd.toLowerCase().endsWith(aEnd)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Uses the per-path storage state query available from API 19 and accepts only MEDIA_MOUNTED.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkMediaStateIsOkOnKitkat(File localStorage) {
        String data_dir_state = Environment.getStorageState(localStorage);
        if(!data_dir_state.equals(Environment.MEDIA_MOUNTED)){
            return false;
        }else{
            return true;
        }
    }
    
    

    // throws if the chosen storage is not mounted (API 19+)
    public static File getLocalStoragePath() throws StorageMediaErrorException {

        // The /mnt/emmc path is chosen only when primary external storage is not mounted and that
        // directory exists.
        boolean HTC = !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && new File("/mnt/emmc").exists();

        String storagePath;

        // Priority order: the /mnt/emmc fallback, then mounted external storage, else the
        // app-private files directory.
        if (HTC) { // HTC hack
            storagePath = "/mnt/emmc";
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            storagePath = MyApplicationAbstract.getAppContext().getFilesDir().getAbsolutePath();
        }

        // From API 19 up, outside Robolectric tests, whichever path was chosen must report
        // mounted, the internal files directory included, or StorageMediaErrorException is thrown.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST) {
            boolean mounted = checkMediaStateIsOkOnKitkat(new File(storagePath));
            if (!mounted) {
                throw new StorageMediaErrorException("Data dir. is not MOUNTED!");
            }
        }        
        
        return new File(storagePath);

    }

    /**
     * Replaces every occurrence of the server root with the client root, URL-decodes the result
     * and appends it to the storage root path, so encoded sequences such as "%20" become spaces
     * only after the prefix swap.
     */
    public static String convertServer2LocalFolder(String serverPath) throws StorageMediaErrorException {
        String encodedClientPath = serverPath.replace(Configuration.INITIAL_SERVER_PATH,
                Configuration.INITIAL_CLIENT_PATH);
        return getLocalStoragePath() + Uri.decode(encodedClientPath);
    }

    /**
     * Percent-encodes with Uri.encode, the counterpart of the decode in convertServer2LocalFolder.
     */
    public static String urlEncode(String folderName) {
    	return Uri.encode(folderName);
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns 32 lowercase hex characters;
     * the stream is closed in finally even when a read fails.
     */
    public static String createChecksum(File file) throws Exception {
        InputStream fis = new FileInputStream(file);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        try {
            do {
                numRead = fis.read(buffer);
                // Only positive counts are fed to the digest; the loop stops when read reports end
                // of stream with -1.
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            fis.close();
        }
        return convertToHex(complete.digest());
    }

    // lowercase hex, high nibble first
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            @SuppressWarnings("unused")
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Concatenates storage root, client root, username, "/", device name, "/", "Media/" for media
     * sync types, then path; nothing is inserted after the client root or before path, so those
     * values must carry their own slashes.
     */
    public static String getLocalPath(String path, String currentRestoreDeviceName, SyncType syncType) throws StorageMediaErrorException {
        return new StringBuilder().
                append(getLocalStoragePath().getAbsolutePath()).
                append(Configuration.INITIAL_CLIENT_PATH).
                append(SettingManager.getInstance().getUsername()).
                append("/").
                append(currentRestoreDeviceName).
                append("/").
                append(syncType.isMediaType ? "Media/":"").
                append(path).
                toString();
    }

    /**
     * Reads the whole file in the platform default charset via FileReader, appending only the
     * numRead characters of each chunk; the reader is closed in finally.
     */
    public static String readFileAsString(File file) throws java.io.IOException {
        StringBuilder fileData = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        char[] buf = new char[1024];
        int numRead;
        try {
            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
                buf = new char[1024];
            }
        } finally {
            reader.close();
        }
        return fileData.toString();
    }

    /**
     * Reads the file as UTF-8 through commons-io, unlike readFileAsString, which uses the default
     * charset.
     */
    @SuppressWarnings("unused")
    public static String readTextFileIntoString(File file) throws java.io.IOException {

        return FileUtils.readFileToString(file, "UTF-8");
    }

    void readLargerTextFile(File file) throws java.io.IOException {

        StringBuilder fileData = new StringBuilder();

        Scanner scanner = new Scanner(file,"UTF-8");
        while(scanner.hasNextLine()){
            fileData.append(scanner.nextLine());
        }
    }

    /**
     * Only null or a zero-length string counts as empty; whitespace-only text does not, unlike
     * isNullOrEmpty, isEmptyOrWhitespace and hasValue, which trim first.
     */
    public static boolean isEmptyString(String string) {
        return string == null || string.equals("");
    }

    /**
     * Builds an HTTP Basic Authorization value: "username:password" in the platform default
     * charset, Base64-encoded and prefixed with "Basic ". A missing or blank username or password
     * throws instead.
     */
    public static String getUserNamePasswordBase64() throws Exception {

        String username = SettingManager.getInstance().getUsername();
        String password = SettingManager.getInstance().getPassword();

        if (username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0) {
            throw new Exception("Error: no username or password in request, login again.");
        }

        byte[] userPassBytes = (username + ":" + password).getBytes();
        return "Basic " + new String(Base64.encode(userPassBytes));
    }
    
    /**
     * The temp directory is resolved under the external storage root directly, not through
     * getLocalStoragePath, so neither its fallbacks nor its mount check apply.
     */
    public static void removeTempDir() {
        File tempDir = new File(Environment.getExternalStorageDirectory() + Configuration.TEMP_PATH);
        removeDirectory(tempDir);
    }
    
    
    /**
     * Depth-first delete: children first, then the directory. Returns true for a missing directory
     * and false for null, for a plain file (left in place) or as soon as any delete fails, which
     * leaves the rest of the tree. A null listing is treated as no children.
     */
    public static boolean removeDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists()) {
            return true;
        }

        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String aChildren : children) {
                    File aFile = new File(dir, aChildren);
                    if (aFile.isDirectory()) {
                        boolean success = removeDirectory(aFile);
                        if (!success) {
                            return false;
                        }
                    } else {
                        boolean success = aFile.delete();
                        if (!success) {
                            return false;
                        }
                    }
                }
            }

            return dir.delete();
        }
        return false;
    }
    
    /**
     * Sums fileSize in bytes and returns whole megabytes by integer division, with 1 for a
     * non-null list that falls through and 0 for null. E.g. 3,500,000 bytes gives 3417 KB and 3
     * MB; 1,500,000 gives 1464 KB and 1 MB, which is not above 1, so the fallback 1 is returned;
     * an empty list also returns 1.
     */
    public static long getSizeOfFiles(List<AbstractFileItemInfo> fileItemsList) {
        long sumInBytes = 0;
        if (fileItemsList != null) {
            // total size of all files in MB
            for (AbstractFileItemInfo aFileItemInfo : fileItemsList) {
                sumInBytes = sumInBytes + aFileItemInfo.fileSize;
            }
            long sumInKb = sumInBytes / 1024;
            if (sumInKb > 1) {
                long sumInMb = sumInKb / 1024;
                if (sumInMb > 1) {
                    return sumInMb; // in MB
                }
            }
            return 1;// minimum of 1
        }
        return 0;
    }
    
    
    public static void logOut(Activity context){
        logOut(context, false);
    }

    /**
     * Auto-login is cleared first so that loginIfNeeded's check, which requires auto-login, routes
     * to the login screen and finishes the activity.
     */
    public static void logOut(Activity context, boolean isOutsideActivity) {
        SettingManager.getInstance().setAutoLogin(false);
        Utility.loginIfNeeded(context);
    }
    /**
     * get available device name
     */
    public static String getAvailableDeviceName(List<UploadListItem> deviceList , int numDevice) {
        // Starts from Build.MODEL, adds "(n)" when n is above 0 and recurses with n+1 while any
        // title equals the candidate; with titles "X" and "X(1)" and numDevice 0 it returns
        // "X(2)". Each entry is cast to DeviceInfo, so the list must hold only DeviceInfo items.
        StringBuilder devicename = new StringBuilder(Build.MODEL);
        if(numDevice>0) devicename.append("(").append(numDevice).append(")");

        for(UploadListItem device:deviceList){
            DeviceInfo deviceInfo = (DeviceInfo)device;
            if(deviceInfo.title.equals(devicename.toString())){
                return getAvailableDeviceName(deviceList, numDevice+1);
            }
        }
        return devicename.toString();
    }
    
    
    
    /**
     * Trims before the emptiness check, so whitespace-only text counts as empty.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || StringUtil.isEmpty(string.trim());
    }
    
    
    /**
     * Opens the login screen if credentials are missing or auto-login is off.
     */
    public static boolean loginIfNeeded(Activity activity) {
        // No return-to-origin request and no pending upload list.
        return loginIfNeeded(activity, false, null);
    }
    
    /**
     * Login is needed when username or password is empty by StringUtil.isEmpty or auto-login is
     * off; the login intent then gets CLEAR_TOP, the return flag, the caller's class name and an
     * optional upload list as extras. Returns true in that case and false when nothing was
     * started.
     */
    public static boolean loginIfNeeded(Activity activity, boolean returnToOriginActivityAfterLoginInCaseTheyHaveCanceld, String urlListToUpload) {
        boolean needLogin = false;

        boolean autoLogin = SettingManager.getInstance().getAutoLogin();
        String username = SettingManager.getInstance().getUsername();
        String password = SettingManager.getInstance().getPassword();

        if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password) || !autoLogin) {
            needLogin = true;
            Intent intent = LoginManager.getLoginIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN", returnToOriginActivityAfterLoginInCaseTheyHaveCanceld);
            String className = activity.getClass().getName();
            JottaLog.eee("className>>>>>>>>>>>>>>>"+className);
            intent.putExtra("RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN_ACTIVITY_NAME", className);
            if(urlListToUpload!=null){
                intent.putExtra("TEMP_UPLOAD_FILE_LIST", urlListToUpload);
            }
            
            
            
            activity.startActivity(intent);
            // The calling activity is finished right after the start, so callers should stop their
            // own work when true comes back.
            activity.finish();
        } 
        
        return needLogin;
    }

    /**
     * Any exception from dismiss, such as BadTokenException when the window token is no longer
     * valid, is logged and swallowed; a null dialog ends up logged as a NullPointerException.
     */
    public static  void dismissDialogSafe(Dialog aDialog){
        try {
            aDialog.dismiss();
        } catch (WindowManager.BadTokenException bte) {
            //Nothing to do if we can not dismiss dialog.
            JottaLog.ex(bte);
        } catch (Exception ee) {
            JottaLog.ex(ee);
        }
    }
    
    /**
     * Same guard as dismissDialogSafe, applied to show.
     */
    public static  void showDialogSafe(Dialog aDialog){
        try {
            aDialog.show();
        } catch (WindowManager.BadTokenException bte) {
            //Nothing to do if we can not show dialog.
            JottaLog.ex(bte);
        } catch (Exception ee) {
            JottaLog.ex(ee);
        }
    }
    
    
    /**
     * Returns the first non-null argument, or null when all are null, none are given or the array
     * itself is null.
     */
    public static <T> T firstNonNull(T... objects) {
        if (objects != null) {
            for (T object : objects) {
                if (object != null) {
                    return object;
                }
            }
        }
        
        return null;
    }
    
    /**
     * True for null, empty or whitespace-only text, as trimmed by String.trim.
     */
    public static boolean isEmptyOrWhitespace(final String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Exact opposite of isEmptyOrWhitespace: true only when trimmed text remains.
     */
    public static boolean hasValue(final String string) {
        return string != null && !string.trim().isEmpty();
    }
}
