/*
 * Runs the app's own HTTP task classes against the stub server and reads their callbacks through
 * one pattern. Each helper starts a task whose onResultReady or onFail stores the result, or the
 * exception, into an AtomicReference. await then lets TestHost.idleUntil run until that reference
 * is set. setUp fetches the stub and stores a logged-in account before each test, so the tasks
 * have credentials. The static bytesPut carries the bytes one test adds to the stub into the usage
 * check of the login test.
 */
package com.elnebex.android.client.communicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterGetFolderTask3;
import com.elnebex.android.client.communicate.httptask.BetterHttpDeleteFileTask;
import com.elnebex.android.client.communicate.httptask.BetterLoginTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.DownloadedFileSizeMismatchException;
import com.elnebex.android.client.main.ServerPath;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.HttpPath;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.stub.StubServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * The client's side of the storage protocol and the phone-login service, through the
 * app's own task classes against the running stub.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Bytes this class writes into the stub beyond its seed. It is static, so the count outlives a
     * single test instance, and the login test adds it to the seeded total.
     */
    private static long bytesPut;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.stub();
        TestHost.loggedIn("testuser", "test1234");
    }

    @Test
    public void loginChecksPasswordAndStoresAccountLimits() throws Exception {
        // await returns the username passed to onResultReady, or the exception passed to onFail.
        assertEquals("testuser", await(login("test1234")));
        SettingManager settings = SettingManager.getInstance();
        assertEquals(3, settings.getMaxDevices());
        assertEquals(5368709120L, settings.getServerCapacity());
        long seeded;
        // The expected usage is recomputed from the seed files on disk by summing the length of
        // every regular file under stubs/seed/Sync. Adding a seed file therefore needs no change
        // here.
        try (Stream<Path> files = Files.walk(new File("stubs/seed/Sync").toPath())) {
            seeded = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        assertEquals(seeded + bytesPut, settings.getServerUsage());

        // A wrong password arrives through onFail, so await yields the exception instead of a
        // name.
        assertTrue(await(login("wrong")) instanceof AuthorizationException);
    }

    @Test
    public void listsSyncFolderAndDownloadsFileByteForByte() throws Exception {
        List<UploadListItem> items = list(ServerPath.syncFolder());
        AbstractFileItemInfo green = (AbstractFileItemInfo) find(items, "green.png");
        assertEquals(UploadListItem.ItemType.FOLDER, find(items, "Notes").type);
        assertFalse(green.isInTrash());
        find(items, "hello.txt");

        byte[] expected = stub.fileBytes("testuser", "/Jotta/Sync/green.png");
        assertEquals(expected.length, green.fileSize);
        // The result is the local path the task wrote, because onProcessResultFile returns it
        // unchanged.
        String local = (String) await(download(green));
        assertEquals(localRoot() + "testuser/Jotta/Sync/green.png", local);
        assertArrayEquals(expected, Files.readAllBytes(new File(local).toPath()));

        // A body of another size than the listing's fails the download
        green.fileSize++;
        assertTrue(await(download(green)) instanceof DownloadedFileSizeMismatchException);
    }

    /**
     * Raw "/<user>/..." paths with names to encode, the full encoded URLs the listing gives back,
     * and the trash listing whose items come marked as trashed.
     */
    @Test
    public void pathFormsAndTrashFlag() throws Exception {
        byte[] data = "old notes\n".getBytes(StandardCharsets.UTF_8);
        stub.putFile("testuser", "/Jotta/Sync/Old notes/år 1.txt", data);
        // Recorded so that the usage total checked in the login test includes this file.
        bytesPut += data.length;

        String folder = ServerPath.syncFolder() + "/Old notes";
        // Only the space in the folder name is percent-encoded, to %20; the user and the sync path
        // stay as they are.
        assertEquals(Configuration.INITIAL_SERVER_PATH2 + "/testuser/Jotta/Sync/Old%20notes",
                new HttpPath(folder).getPath());
        AbstractFileItemInfo file = (AbstractFileItemInfo) find(list(folder), "år 1.txt");
        String url = file.localPath;
        // The listing gives localPath as the full encoded server URL. The UTF-8 bytes of å become
        // %C3%A5, and the space becomes %20.
        assertEquals(Configuration.INITIAL_SERVER_PATH2 + "/testuser/Jotta/Sync/Old%20notes/%C3%A5r%201.txt", url);
        HttpPath withParams = new HttpPath(url).addParam(new BasicNameValuePair("rev", "1"));
        // addParam leaves getPath unchanged; only constructURI appends the query, as "?rev=1".
        assertEquals(url, withParams.getPath());
        assertEquals(url + "?rev=1", withParams.constructURI().toString());
        String local = (String) await(download(file));
        // The local copy lands under plain, unencoded names in the same user-rooted tree as the
        // server path.
        assertEquals(localRoot() + "testuser/Jotta/Sync/Old notes/år 1.txt", local);
        assertArrayEquals(data, Files.readAllBytes(new File(local).toPath()));

        final AtomicReference<Object> deleted = new AtomicReference<Object>();
        // With false passed in and FALSE reported as isHardDelete, the file is expected to move to
        // trash. The stub and the trash listing below confirm that.
        new BetterHttpDeleteFileTask(file, false) {
            @Override
            public void onResultReady(Boolean isHardDelete) {
                deleted.set(isHardDelete);
            }

            @Override
            public void onFail(Exception e) {
                deleted.set(e);
            }
        }.execute();
        assertEquals(Boolean.FALSE, await(deleted));
        assertTrue(stub.isInTrash("testuser", "/Jotta/Sync/Old notes/år 1.txt"));
        assertTrue(find(list(ServerPath.trash()), "år 1.txt").isInTrash());
    }

    @Test
    public void phoneLookupFindsTheAccountOfTheSeededNumberOnly() throws Exception {
        String brand = StringUtil.getString(R.string.brand);
        // The phone service answers 404 for a number not seeded in the stub, and returns the
        // account's username for the seeded one.
        assertEquals(404, new Opin().phoneService().find("004799999999", brand).execute().code());
        assertEquals("testuser", new Opin().phoneService().find("004712345678", brand).execute().body().username);
    }

    /**
     * Returns the reference without waiting, so the caller decides when to await it. The anonymous
     * task stores whichever callback fires.
     */
    private static AtomicReference<Object> login(String password) {
        final AtomicReference<Object> out = new AtomicReference<Object>();
        new BetterLoginTask("testuser", password) {
            @Override
            public void onResultReady(String result) {
                out.set(result);
            }

            @Override
            public void onFail(Exception e) {
                out.set(e);
            }
        }.execute();
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<UploadListItem> list(String path) throws Exception {
        final AtomicReference<Object> out = new AtomicReference<Object>();
        new BetterGetFolderTask3(path) {
            @Override
            public void onResultReady(List<UploadListItem> result) {
                out.set(result);
            }

            @Override
            public void onFail(Exception e) {
                out.set(e);
            }
        }.execute();
        Object result = await(out);
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        return (List<UploadListItem>) result;
    }

    private static AtomicReference<Object> download(AbstractFileItemInfo item) {
        final AtomicReference<Object> out = new AtomicReference<Object>();
        new BetterDownloadFileTask(item) {
            @Override
            protected String onProcessResultFile(String resultFilePath) {
                return resultFilePath;
            }

            @Override
            public void onResultReady(String resultFilePath) {
                out.set(resultFilePath);
            }

            @Override
            public void onFail(Exception e) {
                out.set(e);
            }
        }.execute();
        return out;
    }

    /** Where downloads land: the app's folder on the mounted storage. */
    private static String localRoot() {
        // INITIAL_CLIENT_PATH is appended as is, and the tests add "testuser/..." straight after
        // it to form full local paths.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + Configuration.INITIAL_CLIENT_PATH;
    }

    private static Object await(final AtomicReference<Object> out) throws Exception {
        // null means no callback has fired yet. A callback that stored null would keep this
        // waiting.
        TestHost.idleUntil(() -> out.get() != null);
        return out.get();
    }

    private static UploadListItem find(List<UploadListItem> items, String title) {
        for (UploadListItem item : items) {
            if (title.equals(item.title)) {
                return item;
            }
        }
        // An AssertionError makes a missing title count as a test failure.
        throw new AssertionError(title + " not listed");
    }
}
