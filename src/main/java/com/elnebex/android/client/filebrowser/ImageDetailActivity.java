/*
 * Shows the JPEG and PNG images of one folder as a swipeable full-screen pager, starting at the
 * image whose local path arrives in the EXTRA_IMAGE extra. onCreate first tries the file browser's
 * already loaded folder items through loadCurrentFolderItems. If the image is not among them, it
 * shows only that image and starts an asynchronous folder request whose result appends the
 * folder's other images. Both paths fill mUrlList, the one list the pager adapter reads its page
 * count and page paths from; start then builds the image fetcher, the adapter and the pager. The
 * title follows the current page, and the action bar hides while the pager is in low-profile mode.
 */
package com.elnebex.android.client.filebrowser;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.FileBrowserListActivity;
import com.elnebex.android.client.communicate.httptask.BetterGetFolderTask3;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.MimeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Full screen image gallery for the images of a folder. Hosts the {@link ImageDetailFragment}.
 */

public class ImageDetailActivity extends AppCompatActivity implements View.OnClickListener {
        private static final String IMAGE_CACHE_DIR = "images";
        /**
         * Intent extra key carrying the local path of the image to open; onCreate needs it present
         * and containing a slash.
         */
        public static final String EXTRA_IMAGE = "extra_image";

        /**
         * Each gallery has its own, so a late folder load of a closed gallery stays out of the next.
         * The adapter reads its size directly, so each change must be followed by
         * notifyDataSetChanged once the adapter exists.
         */
        private ArrayList<String> mUrlList = new ArrayList<String>();
        /**
         * Created in start and null until then, which is why the list-changing methods check it
         * before notifyDataSetChanged.
         */
        private ImagePagerAdapter mAdapter;
        /**
         * Loads and caches page images at half the longer screen side; built in start, paused and
         * flushed in onPause, closed in onDestroy.
         */
        private ImageFetcher mImageFetcher;
        private ViewPager mPager;

        /**
         * Everything before the last slash of the opened image's path;
         * loadPictureUrlsFromFileFolder requests the listing of this folder.
         */
        private String imageParentFolder = null;

        /**
         * Appends the local path of each JPEG or PNG entry in the browser's current folder items,
         * in order, and returns the opened image's position among the images only. For items
         * [a.txt, b.jpg, c.png, d.jpg] and pictureUrl equal to c.png's path, the list becomes [b,
         * c, d] and the result is 1. Returns -1 when the browser activity is unavailable, has no
         * items, or lacks the path; in the last case the paths are still appended.
         */
        public int loadCurrentFolderItems(String pictureUrl)
        {
            int pictureUrlID = -1;
            // A null result leaves the list untouched and gives -1.
            FileBrowserListActivity fileBrowserActivity = FileBrowserListActivity.weakRefSelf.get();
            if (fileBrowserActivity != null)
            {
                if (fileBrowserActivity.currentFolderItems == null)
                    return pictureUrlID;

                // Counts images only, so other entries do not shift the returned index.
                int count = 0;
                for (UploadListItem uploadListItem : fileBrowserActivity.currentFolderItems) {
                    if (uploadListItem instanceof FileItemInfo)
                    {
                        FileItemInfo file =  (FileItemInfo)uploadListItem;
                        if (file.mimeType.equals(MimeType.IMAGE_JPEG.getCode()) || file.mimeType.equals(MimeType.IMAGE_PNG.getCode())) {

                            // If the same path appears more than once, the last match sets the
                            // index.
                            if (pictureUrl.equals(file.localPath))
                                pictureUrlID = count;

                            mUrlList.add(file.localPath);
                            count++;
                        }
                    }
                }
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
            return pictureUrlID;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.image_detail_pager);

            //Getting the picture url
            String pictureUrl = getIntent().getStringExtra(ImageDetailActivity.EXTRA_IMAGE);

            //Clearing the array of picture url
            mUrlList.clear();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

            // For "/a/b/pic.jpg" this gives "/a/b".
            this.imageParentFolder = pictureUrl.substring(0,pictureUrl.lastIndexOf("/")); // set the parent folder
            int pictureUrlID = -1;

            pictureUrlID = loadCurrentFolderItems(pictureUrl);

                // A found index means the browser's listing already holds the image, so its list
                // is used as is and no folder request is made.
                if (pictureUrlID > -1) {
                start(pictureUrlID); // already have the data....
            } else {

                //Load the entire url array from the file folder
                loadPictureUrlsFromFileFolder(pictureUrl);

                // The current pictureUrl is entry 0, in place of the other images of the browser's
                // folder, which the folder load adds after it.
                mUrlList.clear();
                mUrlList.add(pictureUrl);
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();

                start(0);
            }
        }

        /**
         * Requests the listing of imageParentFolder and, when it arrives, appends each JPEG or PNG
         * path except pictureUrl itself. A failed request only logs the exception, and the list
         * then keeps just the opened image.
         */
        public void loadPictureUrlsFromFileFolder(final String pictureUrl)
        {
            new BetterGetFolderTask3(imageParentFolder)
            {
                @Override
                public void onResultReady(List<UploadListItem> result) 
                {
                    // An exception while walking the result is logged, and paths added before it
                    // stay in the list.
                    try
                    {
                        for (UploadListItem uploadListItem : result) {
                            if (uploadListItem instanceof FileItemInfo)
                            {
                                FileItemInfo file =  (FileItemInfo)uploadListItem;
                                if (file.mimeType.equals(MimeType.IMAGE_JPEG.getCode()) || file.mimeType.equals(MimeType.IMAGE_PNG.getCode())) 
                                {
                                    if (file.localPath.equals(pictureUrl))
                                        continue;

                                    mUrlList.add(file.localPath);
                                }
                            }
                        }
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e) {
                        JottaLog.ex(e);
                    }
                    finally
                    {                    
                        // Runs on success and on a partial walk alike, so the pager's count is
                        // refreshed to the list's final size.
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }                                      
                }

                @Override    
                public void onFail(Exception exception)
                {
                    if (exception != null)
                        JottaLog.ex(exception);
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            }.execute();
        }

        /**
         * Returns the text after the last slash: "/a/b/pic.jpg" gives "pic.jpg", and a path with
         * no slash comes back whole because lastIndexOf gives -1.
         */
        private String getFilename(String url)
        {
            return url.substring(url.lastIndexOf("/")+1);
        }

        //To start the whole gallery
        public void start(int startId) {

            // Fetch screen height and width, to use as our max size when loading images as this activity runs full screen
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final int height = displayMetrics.heightPixels;
            final int width = displayMetrics.widthPixels;
            // Half the longer screen side is the fetcher's target size; on a 1080 x 1920 screen
            // this is 1920 / 2 = 960 pixels.
            final int longest = (height > width ? height : width) / 2;

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(MyApplicationAbstract.getAppContext(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(MyApplicationAbstract.getAppContext(), 0.05f); // Set memory cache to 5% of app memory

            // The ImageFetcher takes care of loading images into our ViewPager
            mImageFetcher = new ImageFetcher(this, longest);
            mImageFetcher.addImageCache(cacheParams);
            mImageFetcher.setImageFadeIn(true);

            // Set up ViewPager and backing adapter
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
            mPager = (ViewPager) findViewById(R.id.pager);
            // The pager reads mUrlList's size now; later additions reach it only through
            // notifyDataSetChanged.
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
            // Keeps one page on each side of the current one alive; farther pages are removed
            // through the adapter's destroyItem.
            mPager.setOffscreenPageLimit(1); // Once is enough
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                /**
                 * Scroll State
                 */
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                /**
                 * Selected Page
                 */
                @Override
                public void onPageSelected(int position) {
                    JottaLog.w("i:" + position);
                    JottaLog.w("c:" + mPager.getCurrentItem());
                }
                /**
                 * swipe action for the previous and next page
                 */
                @Override
                public void onPageScrollStateChanged(int state) {
                    JottaLog.w("i:" + state);
                    JottaLog.w("c:" + mPager.getCurrentItem());
                    // Stored in a static field, so the value is shared by every instance of this
                    // activity and outlives it.
                    currentItemNr = mPager.getCurrentItem();
                    setTitle(getFilename(mUrlList.get(currentItemNr)));
                }
            });

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            //Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The later call wins, so the title is shown whenever the bar is visible.
            actionBar.setDisplayShowTitleEnabled(true);
      
            if (SdkUtils.hasHoneycomb()) {
                // Set up activity to go full screen
                mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int vis) {
                        // Keeps the action bar in step with the low-profile flag, whether onClick
                        // or the system changed it.
                        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                            actionBar.hide();
                        } else {
                            actionBar.show();
                        }
                    }
                });

                // Start low profile mode and hide ActionBar
                mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                actionBar.hide();
            }
            // startId is 0 or the index from loadCurrentFolderItems, and it must point inside
            // mUrlList.
            setTitle(getFilename(mUrlList.get(startId)));
            mPager.setCurrentItem(startId);
            
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean returnvalue;
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Navigates to the parent activity declared for this one in the manifest.
                    NavUtils.navigateUpFromSameTask(this);
                    returnvalue = true;
                    break;

                default:
                    returnvalue = super.onOptionsItemSelected(item);
                    break;
            }
            return returnvalue;
        }

        @Override
        public void onResume() {
            super.onResume();
            Analytics.registerScreenView(R.string.analytics_screen_image_detail);
            if (mImageFetcher != null){
                // Lets the fetcher's work run normally again after onPause told it to stop early.
                mImageFetcher.setExitTasksEarly(false);
            }
        }

        @Override
        protected void onPause() {
            super.onPause();
            if (mImageFetcher != null){
                // Tells pending image work to stop early and flushes the cache while the activity
                // leaves the foreground.
                mImageFetcher.setExitTasksEarly(true);
                mImageFetcher.flushCache();
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            if (mImageFetcher != null) {
                mImageFetcher.closeCache();
            }
        }

        /**
         * The main adapter that backs the ViewPager. A subclass of FragmentStatePagerAdapter as there
         * could be a large number of items in the ViewPager and we don't want to retain them all in
         * memory at once but create/destroy them on the fly.
         */
        private class ImagePagerAdapter extends FragmentStatePagerAdapter {


            public ImagePagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public int getCount() {
                return mUrlList.size();
            }

            @Override
            public Fragment getItem(int position) {
                JottaLog.ee("position.....................................................->"+position);
                // Each page gets a new fragment built from the path at its position.
                return ImageDetailFragment.newInstance(mUrlList.get(position));
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Clears the fragment's fetcher and image view references before the superclass
                // removes it.
                ImageDetailFragment fragment = (ImageDetailFragment)object;
                fragment.mImageFetcher = null;
                fragment.mImageView = null;
                JottaLog.ee("destroyItem position.....................................................->"+position);
                super.destroyItem(container, position, object);
            }
        }

        /**
         * Returns the fetcher built in start, or null before start has run.
         */
        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        /**
         * Index of the shown page, updated on each scroll-state change of the pager; as a static
         * field it holds one value for the whole process.
         */
        public static int currentItemNr = 0;

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onClick(View view) {
            // Toggles between low profile and visible; the listener set in start then hides or
            // shows the action bar to match.
            int vis = mPager.getSystemUiVisibility();
            if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }
