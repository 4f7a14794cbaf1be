/*
 * Downloads one remote file in binary mode into a local file, reporting the running byte count as
 * progress, then checks the total against an expected size and hands the local path to a subclass
 * hook. Every instance submits itself to one static thread pool and its bounded work queue, which
 * are shared by all download tasks and created lazily by initThreadPool. run picks one of two copy
 * routines by what parameterT holds, and the routine's result or exception reaches subclasses
 * through onResultReady or onFail. A global restore-cancel flag is polled before the request and
 * after every read.
 */
package com.elnebex.android.client.communicate.httptask;

import android.os.SystemClock;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.communicate.Configuration;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.exception.DownloadCanceledException;
import com.elnebex.android.client.exception.DownloadedFileSizeMismatchException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;

/**
 * Async Task to get a file
 */
public abstract class BetterDownloadFileTask extends BetterHttpBaseTask<String, Object> {

    /**
     * Default buffer size.
     */
    private static final int IO_BUFFER_SIZE = 8192;

    /**
     * Expected byte count and remote path for tasks built from a path; downloadUnknownFile uses
     * filePath both for the local file and the request URL, and fileSize for the size check.
     */
    private long fileSize;
    private String filePath;

    /**
     * Shared by every instance; null until the first execute, and replaced by initThreadPool
     * whenever it has been shut down.
     */
    public static ThreadPoolExecutor downloadThreadPoolExecutor; //3-10
    /**
     * Names threads with an increasing counter, so the first is "BetterDownloadFileTask Thread#1",
     * the next "#2", and so on for the life of the process, even across pool restarts.
     */
    private static ThreadFactory downloadThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            String tname = "BetterDownloadFileTask Thread#" + mCount.getAndIncrement();
            JottaLog.eee("||%|| Thread name >" + tname);
            Thread t = new Thread(r, tname);
            // Priority 8 sits above Thread.NORM_PRIORITY (5) and below Thread.MAX_PRIORITY (10).
            t.setPriority(8);
            return t;
        }
    };
    /**
     * With a bounded queue of 1000, ThreadPoolExecutor keeps 3 core threads and adds threads
     * beyond them only once the queue is full; so 3 downloads run while up to 1000 wait, then up
     * to 10 run, and any further submission is rejected.
     */
    public static final BlockingQueue<Runnable> downloadThreadWorkQueue = new LinkedBlockingQueue<Runnable>(1000);


    /**
     * Stores the finished URL string in parameterT, so run takes the downloadUnknownFile branch
     * for tasks built this way; the authToken parameter is added only under Roboelectric tests.
     */
    protected BetterDownloadFileTask(String filePath, long fileSize) {
        super(null);
        this.fileSize = fileSize;
        this.filePath = filePath;

        HttpPath httpPath = new HttpPath(filePath);
        httpPath.addParam(new BasicNameValuePair("mode", "bin"));

        if (MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST)
            httpPath.addParam(new BasicNameValuePair("authToken", MyApplicationAbstract.TEST_AUTH_TOKEN));

        parameterT = httpPath.constructURI().toString();
    }

    /**
     * Leaves filePath and fileSize unset; downloadFileItem reads the item's own localPath and
     * fileSize instead.
     */
    protected BetterDownloadFileTask(AbstractFileItemInfo fileItemInfo) {
        super(fileItemInfo);
    }


    /**
     * Idle threads above the 3 core ones are dropped after 1 second; AbortPolicy makes a full pool
     * throw RejectedExecutionException, which executeBlockUntilHasCapacity catches and retries.
     */
    private void initThreadPool() {
        if (downloadThreadPoolExecutor == null || downloadThreadPoolExecutor.isShutdown()) {
            downloadThreadPoolExecutor = new ThreadPoolExecutor(3, 10, 1, TimeUnit.SECONDS, downloadThreadWorkQueue, downloadThreadFactory, new ThreadPoolExecutor.AbortPolicy());
        }
    }

    /**
     * Running downloads keep going after shutdown; clearing the queue drops the waiting ones, and
     * the same queue object is handed to the next executor initThreadPool creates.
     */
    public static void shutdownThreadPool() {
        if (downloadThreadPoolExecutor != null && !downloadThreadPoolExecutor.isShutdown() && !downloadThreadPoolExecutor.isTerminating()) {
            downloadThreadPoolExecutor.shutdown();
            downloadThreadWorkQueue.clear();
        }
    }

    @Override
    public void execute() {
        initThreadPool();
        // Nothing here catches a rejection from the saturated pool.
        executeOnExecutor(downloadThreadPoolExecutor, parameterT);
    }


    // This calls the task to execute on thread pool, blocking until there is room.
    // Should not be called on the UI-thread.
    public void executeBlockUntilHasCapacity() {
        initThreadPool();
        // If the pool is shut down or terminated, the task is skipped without any callback.
        if (!downloadThreadPoolExecutor.isShutdown() && !downloadThreadPoolExecutor.isTerminated()) {
            try {
                executeOnExecutor(downloadThreadPoolExecutor, parameterT);
            } catch (RejectedExecutionException e) {
                JottaLog.i("RejectedExecutionException  e:" + e.getMessage());
                // Waits one second, then retries through a recursive call, so each failed attempt
                // adds one stack frame until a submission is accepted.
                SystemClock.sleep(1000);    //try again
                executeBlockUntilHasCapacity();
            }
        }
    }


    /**
     * 1)check if the download is canceled and throws an exception if it is
     * 2)if the parameter is an AbstractFileItemInfo download that item, otherwise download the file at the path given to the constructor
     * 3)the download checks the file size and post processes the file
     */
    @Override
    protected String run(Object... params) throws Exception {
        // Checked before any file is created or request sent, so a cancelled restore costs no
        // network or disk work.
        if (Configuration.isCanceledRestore()) throw new DownloadCanceledException();

        // Tasks from the path constructor hold a URL string here and go to downloadUnknownFile;
        // only an AbstractFileItemInfo goes to downloadFileItem.
        if (parameterT instanceof AbstractFileItemInfo)
            return downloadFileItem();
        else
            return downloadUnknownFile();
    }


    @Override
    protected void handleResult(String result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    /**
     * Runs on the worker thread after the size check; the string it returns is what onResultReady
     * receives, and a PostProcessResultException ends in onFail.
     */
    protected abstract String onProcessResultFile(String resultFilePath) throws PostProcessResultException;

    public abstract void onFail(Exception exception);

    public abstract void onResultReady(String resultFilePath);


    /**
     * The item's localPath names both the local file to create and the remote path requested with
     * mode=bin; the body is copied in chunks of up to 8192 bytes.
     */
    private String downloadFileItem() throws IOException, HttpNetworkException, DownloadedFileSizeMismatchException, PostProcessResultException, StorageMediaErrorException, DownloadCanceledException {
        BufferedOutputStream out = null;
        BufferedInputStream stream = null;
        try {
            AbstractFileItemInfo fi = (AbstractFileItemInfo) parameterT;

            File localFile = DataAccess.getInstance().createLocalFile(fi.localPath);
            JottaLog.w("Local file:" + localFile.getAbsolutePath());

            out = new BufferedOutputStream(new FileOutputStream(localFile), IO_BUFFER_SIZE);

            HttpPath httpPath = new HttpPath(fi.localPath);
            httpPath.addParam(new BasicNameValuePair("mode", "bin"));
            String url = httpPath.constructURI().toString();
            JottaLog.ee("Download url -->" + url);
            HttpRequest httpRequest = makeGetRequest(url);

            stream = httpRequest.buffer();

            long downloadedSize = 0;
            byte[] buf = new byte[IO_BUFFER_SIZE];
            try {

                int numBytesRead;
                // Loops until read returns -1; a zero-byte read just loops again. The cancel flag
                // is checked after each read, including the final one, and a cancel leaves the
                // partly written local file in place.
                do {
                    numBytesRead = stream.read(buf);
                    if (numBytesRead > 0) {
                        out.write(buf, 0, numBytesRead);
                        downloadedSize += numBytesRead;
                        // Reports the cumulative total, so reads of 8192 and then 3000 bytes
                        // publish 8192 and then 11192.
                        publishProgress(downloadedSize);
                    }
                    if (Configuration.isCanceledRestore()) {
                        throw new DownloadCanceledException();
                    }
                }
                while (numBytesRead > -1);


            } finally {
                // Closing here flushes the buffered output to disk before the size check and
                // onProcessResultFile use the file; the outer finally covers failures before this
                // block is reached.
                stream.close();
                out.close();
            }

            // For example, an item with fileSize 10000 that yields 9000 bytes throws, so the task
            // ends in onFail with the short file left on disk.
            if (downloadedSize != fi.fileSize) {
                throw new DownloadedFileSizeMismatchException("Wrong downloaded size downloaded was:" + downloadedSize + "  should be:" + fi.fileSize);
            }

            return onProcessResultFile(localFile.getAbsolutePath());


        } finally {
            if (out != null) out.close();
            if (stream != null) stream.close();
        }
    }

    /**
     * Same copy loop as downloadFileItem, but the local file, URL and expected size come from the
     * constructor's filePath and fileSize; the request URL is rebuilt here with mode=bin and
     * parameterT is not read.
     */
    private String downloadUnknownFile() throws IOException, HttpNetworkException, DownloadedFileSizeMismatchException, PostProcessResultException, StorageMediaErrorException, DownloadCanceledException {
        BufferedOutputStream out = null;
        BufferedInputStream stream = null;
        try {

            File localFile = DataAccess.getInstance().createLocalFile(this.filePath);
            JottaLog.w("Local file:" + localFile.getAbsolutePath());

            out = new BufferedOutputStream(new FileOutputStream(localFile), IO_BUFFER_SIZE);

            String url;
            HttpPath httpPath = new HttpPath(this.filePath);
            httpPath.addParam(new BasicNameValuePair("mode", "bin"));
            url = httpPath.constructURI().toString();
            JottaLog.ee("url>" + url);
            HttpRequest httpRequest = makeGetRequest(url);
            stream = httpRequest.buffer();

            long downloadedSize = 0;
            byte[] buf = new byte[IO_BUFFER_SIZE];
            try {

                int numBytesRead;
                do {
                    numBytesRead = stream.read(buf);
                    if (numBytesRead > 0) {
                        out.write(buf, 0, numBytesRead);
                        downloadedSize += numBytesRead;
                        publishProgress(downloadedSize);
                    }
                    if (Configuration.isCanceledRestore()) {
                        throw new DownloadCanceledException();
                    }
                }
                while (numBytesRead > -1);


            } finally {
                stream.close();
                out.close();
            }


            // fileSize is whatever the path constructor was given, so a caller passing 0 for a
            // non-empty file always gets a mismatch.
            if (downloadedSize != fileSize) {
                throw new DownloadedFileSizeMismatchException("Wrong downloaded size downloaded was:" + downloadedSize + "  should be:" + fileSize);
            }


            return onProcessResultFile(localFile.getAbsolutePath());


        } finally {
            if (out != null) out.close();
            if (stream != null) stream.close();
        }
    }

    /**
     * Counts only tasks waiting in the queue, not those being run by pool threads; with 3
     * downloads running and none queued it returns false.
     */
    public static boolean hasRunningThreads() {
        return downloadThreadWorkQueue.size() > 0;
    }

}
