/*
 * Drives the browse screen to a picture tap and checks the image viewer that the tap starts. A
 * second picture is put into the sync folder first, so the pager is expected to hold two pages
 * with the tapped green.png second. The started intent is then run through TestHost. The pager's
 * page at index 1 is built through its adapter, and the test waits until either its image or its
 * error view becomes visible before checking which one did.
 */
package com.elnebex.android.client.browse;

import static com.elnebex.android.client.browse.BrowseUi.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A picture opens the pager of the folder's pictures at the tapped one, loaded from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PicturesTest {

    @Test
    public void pictureOpensPagerAtTappedPicture() throws Exception {
        StubServer stub = TestHost.stub();
        // Copying green.png's bytes gives blue.png real image content without a fixture of its
        // own. The count of 2 asserted below includes this added file.
        stub.putFile(BrowseUi.USER, "/Jotta/Sync/blue.png", stub.fileBytes(BrowseUi.USER, "/Jotta/Sync/green.png"));
        Activity a = BrowseUi.home();
        row(a, "green.png").performClick();

        Intent next = TestHost.nextStarted();
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        final Activity viewer = TestHost.start(next);
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // instantiateItem builds or returns the page fragment for position 1, so its arguments and
        // view can be checked. The FileItemInfo stored under "fileItem" names the picture the page
        // shows.
        final Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals("green.png", ((FileItemInfo) page.getArguments().getParcelable("fileItem")).title);
        // Picasso with the login: the page shows the picture, not the error text
        TestHost.idleUntil(() -> page.getView().findViewById(R.id.backgroundImage).getVisibility() == View.VISIBLE
                || page.getView().findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        // The wait above ends on either view, so a failed load also ends it. This check then tells
        // the two outcomes apart.
        assertEquals(View.GONE, page.getView().findViewById(R.id.error_message).getVisibility());
        assertNotNull(((ImageView) page.getView().findViewById(R.id.backgroundImage)).getDrawable());
    }
}
