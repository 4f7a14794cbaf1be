package com.elnebex.android.client.mediaviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.FileItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the pictures of a folder, one ImageFragment each. The caller sets the static
 * fileItems before starting it and passes the position of the first picture to show as extra
 * "index".
 */
public class ImageViewerActivity extends AppCompatActivity {

    public static List<FileItemInfo> fileItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        // Restored from the pager's own state after a recreation, so only set on the first start.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra("index", 0));
        }
    }

    /**
     * A state adapter, since a folder may hold many pictures: pages away from the current one are
     * dropped and made again when needed.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ImageFragment.newInstance(fileItems.get(position));
        }

        @Override
        public int getCount() {
            return fileItems.size();
        }
    }
}
