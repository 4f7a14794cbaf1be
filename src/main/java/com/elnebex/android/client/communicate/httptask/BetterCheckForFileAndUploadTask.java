/*
 * Uploads one local file to the server using a check-first exchange. It builds the file, computes
 * its size and MD5, and sends a GET to the item's path asking whether that content is already
 * there. The reply decides the next step: finish at once, restore a deleted server copy, ask the
 * server to copy from an existing file (303), or stream the file up. Each successful path ends in
 * updateDBAndFinish, which records the upload locally. Failures are thrown as specific exceptions;
 * handleException hands the task's exception to the subclass's onResultFail. All instances share
 * one static thread pool, and abortServiceIfNeeded runs between network steps so a disallowed
 * upload or an interrupted thread stops early.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.HttpRetryException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.exception.UploadCanceledException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.MimetypesFileTypeMap;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public abstract class BetterCheckForFileAndUploadTask extends BetterHttpBaseTask<Void, Object> {




    /**
     * Names each thread with a running counter (#1, #2, …) and logs the name. Priority is
     * MAX_PRIORITY - 2, which is 8 on the 1–10 scale.
     */
    private static ThreadFactory uploadThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            String tname = "BetterCheckForFileAndUploadTask Thread#" + mCount.getAndIncrement();
            JottaLog.eee("||%|| Thread name >" + tname);
            Thread t = new Thread(r, tname);
            t.setPriority(Thread.MAX_PRIORITY - 2);
            return t;
        }
    };

    /**
     * Bounded to 150 waiting tasks. The queue is static, and execute reuses it when it recreates
     * the pool.
     */
    public static BlockingQueue<Runnable> uploadThreadWorkQueue = new LinkedBlockingQueue<Runnable>(150);

    /**
     * With 8 core threads, the 9th concurrent task waits in the queue. Extra threads, up to 50,
     * start only once 150 tasks are queued. Past 50 running plus 150 queued, DiscardPolicy drops
     * the task silently, so none of its callbacks ever run. Extra idle threads end after 1 second.
     */
    public static ThreadPoolExecutor uploadThreadPoolExecutor = new ThreadPoolExecutor(8, 50, 1, TimeUnit.SECONDS, uploadThreadWorkQueue, uploadThreadFactory, new ThreadPoolExecutor.DiscardPolicy());


    @Override
    public void execute() {
        // After shutdownThreadPool, the next execute builds a fresh pool with the same queue and
        // factory, so uploads can resume.
        if(uploadThreadPoolExecutor.isShutdown()) {
            uploadThreadPoolExecutor = new ThreadPoolExecutor(8, 50, 1, TimeUnit.SECONDS, uploadThreadWorkQueue, uploadThreadFactory, new ThreadPoolExecutor.DiscardPolicy());
        }
        executeOnExecutor(uploadThreadPoolExecutor, parameterT);
    }

    /**
     * shutdown stops the pool accepting new tasks, but queued and running ones still finish. The
     * guards make repeated calls harmless.
     */
    public static void shutdownThreadPool(){
        if(uploadThreadPoolExecutor != null && !uploadThreadPoolExecutor.isShutdown() && !uploadThreadPoolExecutor.isTerminating()){
            uploadThreadPoolExecutor.shutdown();
        }
    }



    /**
     * One parser per task; it is used for both the 200/201 reply and the 303 reply.
     */
    protected JottaXmlParser parser = new JottaXmlParser();
    /**
     * Set by doUploadRequest from fileItemInfo.makeFile(). It is rebuilt each time doUploadRequest
     * runs again after a mount point is created.
     */
    protected File file;
    protected String md5;
    protected long size;

    /**
     * Filled lazily in uploadFile. Because it is protected and only computed when null, a subclass
     * can preset it.
     */
    protected String mimeType = null;
    /**
     * Rebuilt on every updateDBAndFinish call.
     */
    protected UpdateDbTask _updateDbTask = null;
    protected SyncType syncType;
    protected long lastModifiedDate;
    protected AbstractFileItemInfo fileItemInfo;

    abstract protected void onFileIsUploaded();

    abstract protected void onResultFail(Exception exeption);

    /**
     * Adjusts base-class fields for the check request. 303 and 404 must be accepted because
     * doUploadRequest branches on them instead of treating them as errors.
     */
    protected BetterCheckForFileAndUploadTask(AbstractFileItemInfo uploadListItem) {
        super(uploadListItem,false);
        syncType = uploadListItem.syncType;
        lastModifiedDate = uploadListItem.modifiedDate;
        fileItemInfo = uploadListItem;
        acceptedCodes = new Integer[]{200, 201, 303, 404};
        retryCodes = new Integer[]{500, 404};
        MAX_DEFAULT_RETRIES = 2;
    }

    /**
     * Removes a temporary file only when the item is marked temporary and a file was actually
     * built, then notifies the subclass.
     */
    private void _onFileIsUploaded() {
        if(fileItemInfo != null && fileItemInfo.isTempFile && file != null){
            file.delete();
        }
        onFileIsUploaded();
    }

    @Override
    protected void handleResult(Void v) {
        _onFileIsUploaded();
    }

    @Override
    protected void handleException() {
        onResultFail(exception);
    }


    @Override
    protected Void run(Object... params) throws Exception {
        // Checks cancellation before any file or network work starts.
        abortServiceIfNeeded("BetterCheckForFileAndUploadTask:run()");
        return doUploadRequest();
    }

    /**
     * Compares local content against the server by checksum, then chooses finish, restore, copy or
     * upload. A null return means success; every failure is thrown.
     */
    private Void doUploadRequest() throws Exception{
        // Any failure to build the file, and a null file, are both reported as
        // PreProcessUploadException.
        try {
            file = fileItemInfo.makeFile();
        } catch (Exception e) {
            JottaLog.ex(e);
             throw new PreProcessUploadException();
        }

        if (file == null ) {
            throw new PreProcessUploadException();
        }

        size = file.length();
        // If hashing fails, the path is rescanned by the media scanner and the original exception
        // is rethrown unchanged.
        try {
            md5 = Utility.createChecksum(file);
        } catch(Exception e) {
            MyApplicationAbstract.scanExternalMediaUri(MyApplicationAbstract.getAppContext(), file.getAbsolutePath(),null);
            throw e;
        }

        // The check URL carries the checksum and byte size as jwchecksum and jwfilesize.
        HttpPath uploadHttpPath = HttpPath.buildPath(fileItemInfo);
        uploadHttpPath.addParam(new BasicNameValuePair("jwchecksum", md5));
        uploadHttpPath.addParam(new BasicNameValuePair("jwfilesize", "" + size));

        com.github.kevinsawicki.http.HttpRequest httpRequest = makeGetRequest(uploadHttpPath.constructURI().toString());
        int responseStatusCode = httpRequest.code();
        // An empty file list means the server lacks the content, so upload it. A first row with no
        // deleted value means the file is already stored, so only the database is updated.
        if (responseStatusCode == 200 || responseStatusCode == 201 ) {
            abortServiceIfNeeded("BetterCheckForFileAndUploadTask:doUploadRequest()");
            Document doc = parser.parseInputStream(httpRequest.buffer());
            JottaLog.d("All ok resp 200 file is on server");
            ArrayList<AbstractFileItemInfo> files = parser.getFileRowsSANEVER(doc);
            if (files.isEmpty()) {
                return uploadFile();
            } else {
                if(files.get(0).deleted == null) {
                    JottaLog.w("File is on server! :)");
                    updateDBAndFinish();
                } else {
                    if(files.get(0).deleted == null) {
                        throw new Exception("Result failed to be parsed!");
                    }

                    // File exists on the server but is deleted: restore it
                    HttpPath p = new HttpPath(uploadHttpPath.getPath());
                    // Restore request: a POST with rs=true. A 303 reply becomes
                    // HttpRetryException; any other code that returns is treated as restored.
                    p.addParam(new BasicNameValuePair("rs", "true"));
                    com.github.kevinsawicki.http.HttpRequest httpRestoreRequest = makePostRequest(p.constructURI().toString());
                    int restoreStatusCode = httpRestoreRequest.code();
                    if (restoreStatusCode == 303) {
                        throw new HttpRetryException();
                    }
                    updateDBAndFinish();
                }
            }
        } else {
            // The server holds identical content elsewhere. The first row's localPath is a full
            // URL; the host prefix is replaced by "/" and the result is URL-decoded. For example,
            // a URL ending in jfs/a/b%20c.jpg gives "/a/b c.jpg".
            if (responseStatusCode == 303) {
                abortServiceIfNeeded("BetterCheckForFileAndUploadTask:doUploadRequest()");
                Document doc = parser.parseInputStream(httpRequest.buffer());
                ArrayList<AbstractFileItemInfo> files = parser.getFileRowsSANEVER(doc);
                AbstractFileItemInfo item = files.get(0);
                String copyFrom = java.net.URLDecoder.decode(item.localPath.replace("https://jfs.elnebex.com/jfs/", "/"), "UTF-8");

                HttpPath copyPath = HttpPath.buildPath(fileItemInfo);
                // cpr names the source path and rev its revision, so the server copies the content
                // instead of receiving it again.
                copyPath.addParam(new BasicNameValuePair("cpr", copyFrom));
                copyPath.addParam(new BasicNameValuePair("rev", "" + item.currentRevionsNumber));

                com.github.kevinsawicki.http.HttpRequest http303Req = makePostRequest(copyPath.constructURI().toString());
                int http303ReqStatus = http303Req.code();

                // A second 303 counts as failure; any other returned code is recorded as uploaded.
                if(http303ReqStatus != 303) {
                    updateDBAndFinish();
                } else {
                    throw new Exception("Upload failed, 303 answered 303...");
                }
                return null;
            } else {
                // 404 means the file is not on the server, so it is uploaded. Any other unexpected
                // code fails with a plain Exception.
                if(responseStatusCode == 404) {
                    JottaLog.d("!!!!!!!!!!!!1 responseStatusCode  === 404 >>>>>" + responseStatusCode);
                    return uploadFile();
                } else {
                    throw new Exception("Upload failed...");
                }
            }
        }

        return null;
    }

    /**
     * Streams the file with its checksum and dates in form parameters and J* headers. It then maps
     * the returned status to either a database update or a specific exception.
     */
    private Void uploadFile() throws Exception {
        JottaLog.d("!!!!!!!!!!!!  uploadFile  !!!!!!!!");
        abortServiceIfNeeded("BetterCheckForFileAndUploadTask:uploadFile()");
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long timeNow = calendar.getTimeInMillis();
        // Narrows the accepted codes to real upload successes. The field keeps this value
        // afterwards.
        acceptedCodes = new Integer[]{200, 201};
        if(mimeType == null) {
            // The MIME type is derived from the file name through the javax.activation type map,
            // once per task.
            MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();
            mimeType = mimeTypes.getContentType(file);
        }
        Map<String, String> customHeaders = new HashMap<String, String>();
        customHeaders.put("JMd5", md5);
        customHeaders.put("JSize", Long.toString(file.length()));
        // Falls back for missing dates. With added = 0 and modified = 0, both become the current
        // UTC time in milliseconds. With only modified = 0, modified takes the added date.
        long _md = fileItemInfo.modifiedDate;
        long _ad = fileItemInfo.addedDate;
        if(_ad == 0) {
            _ad = timeNow;
        }
        if(_md == 0){
            _md = _ad;
        }
        // The same formatted strings go into both the form parameters and the JModified/JCreated
        // headers, so the two always agree.
        SimpleDateFormat simpleDateFormat = Configuration.getISO8601();
        String modified = simpleDateFormat.format(_md);
        String created = simpleDateFormat.format(_ad);

        Map<String, String> uparams = new HashMap<String, String>();
        uparams.put("created", created);
        uparams.put("modified", modified);
        uparams.put("md5", md5);

        uparams.put("noNewRevision", "true");


        customHeaders.put("JModified", modified);
        customHeaders.put("JCreated", created);

        HttpPath p = HttpPath.buildPath(fileItemInfo);

        String url = p.constructURI().toString();

        // A temporary file is deleted right after the send, whatever status came back.
        int statusCode = com.elnebex.android.client.communicate.HttpRequest.BETTERpostSocket(url, uparams, file, file.length(), file.getName(), mimeType, customHeaders);
        if(fileItemInfo.isTempFile){
            file.delete();
        }

        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);
        // Accepted codes are recorded. A locked account, either storage-full code, or unauthorized
        // each set a NetworkStateReceiver state and throw. A missing mount point triggers creation
        // and a retry. Any other code becomes HttpNetworkException carrying the URL and status.
        HashSet<Integer> acceptedCodeSet = new HashSet<Integer>(Arrays.asList(acceptedCodes));
        if (acceptedCodeSet.contains(statusCode)) {
            updateDBAndFinish();
        }else{
            if(statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()){
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            }

            if(statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()){
                NetworkStateReceiver.setNoMoreStorageState();
                throw new AccountOutOfSpaceException();
            }

            if(statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()){
                NetworkStateReceiver.setNoMoreStorageState();
                throw new AccountOutOfSpaceException();
            }
            if(statusCode == JottaStatusTypes.BAD_REQ_MISSING_MP.getStatusCode()){
                return handleMakeMountPoint();
            }

            if(statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()){
                NetworkStateReceiver.setAuthErrorState();
                throw new AuthorizationException();
            }

            throw new HttpNetworkException(url, statusCode);
        }
        return null;
    }

    /**
     * Creates the missing mount point and then restarts the whole check-and-upload sequence. That
     * rebuilds the file and recomputes the checksum.
     */
    private Void handleMakeMountPoint() throws Exception{
        abortServiceIfNeeded("BetterCheckForFileAndUploadTask:handleMakeMountPoint()");
        // create the mount point, then retry the upload
        HttpPath postBuildMpPath;
        // Media sync types use the device name plus "Media" as the path; every other type derives
        // its path from syncType.
        if (syncType.isMediaType) {

            postBuildMpPath = HttpPath.buildPath(SettingManager.getInstance().getDeviceName(), "Media" );
        } else {
            postBuildMpPath = HttpPath.buildPath(syncType);
        }
        // Allows a single attempt that only accepts 200/201. The check codes are restored before
        // retrying, but MAX_DEFAULT_RETRIES stays at 1 for the rest of the task.
        MAX_DEFAULT_RETRIES=1;
        acceptedCodes = new Integer[]{200, 201};
        makePostRequest(postBuildMpPath.constructURI().toString());
        acceptedCodes = new Integer[]{200, 201, 303, 404};
        return doUploadRequest();
    }

    /**
     * Skipped entirely under Robolectric tests. Otherwise it throws UploadCanceledException when
     * uploads are disallowed or the interrupt flag is set; isInterrupted leaves that flag
     * unchanged.
     */
    private void abortServiceIfNeeded(String callerMethodName) throws UploadCanceledException {
        JottaLog.w("abortServiceIfNeeded -- callerMethodName:" + callerMethodName);
        if ((!MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST) && ((!NetworkStateReceiver.isUploadAllowed() || Thread.currentThread().isInterrupted()))) {
            throw new UploadCanceledException();
        }
    }

    /**
     * Does nothing under Robolectric tests. For the UPLOADS type it updates the existing row's
     * status; for other types it inserts a row only if none exists, and an existing row counts as
     * success. A false result or any exception becomes UpdateDbTaskFailedException.
     */
    private void updateDBAndFinish() throws UpdateDbTaskFailedException{
        if((!MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST) ) {

            boolean isDatabaseUpdated = true;
            // The callbacks are left empty because results are read directly from the synchronous
            // method calls below.
            _updateDbTask = new UpdateDbTask(this) {
                @Override
                protected void onUpdated() {
                }

                @Override
                protected void onUpdateFail(Exception e) {
                }
            };
            try {
                // Because this check sits inside the try, a cancellation here is wrapped into
                // UpdateDbTaskFailedException rather than surfacing as UploadCanceledException.
                abortServiceIfNeeded("BetterCheckForFileAndUploadTask:updateDBAndFinish()");

                if (SyncType.UPLOADS.equals(fileItemInfo.syncType)) {
                    isDatabaseUpdated = _updateDbTask.updateSingleFileUploadStatus();
                } else if (!_updateDbTask.exsistInDB()) {
                    isDatabaseUpdated = _updateDbTask.insertUploadedFile();
                }
            } catch (Exception e) {
                JottaLog.ex(e);
                throw new UpdateDbTaskFailedException(e);
            }
            if (!isDatabaseUpdated) {
                throw new UpdateDbTaskFailedException();
            }
        }
    }


}
