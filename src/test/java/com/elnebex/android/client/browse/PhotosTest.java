package com.elnebex.android.client.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The drawer's Photos opens the photos page in the browser, signed in with a web token. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PhotosTest {

    /** The browser intent the app started; the page it names lets the user in. */
    static void assertPhotosPageOpened() throws Exception {
        Intent view = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getDataString();
        assertTrue(url, url.matches("https://www\\.elnebex\\.com/photos\\?token=\\S+"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Signed in as " + BrowseUi.USER));
        }
    }

    @Test
    public void drawerPhotosOpensPhotosPage() throws Exception {
        Activity a = BrowseUi.home();
        TestHost.drawer(a, R.id.photos);
        assertPhotosPageOpened();
    }
}
