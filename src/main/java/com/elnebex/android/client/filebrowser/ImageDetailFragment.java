package com.elnebex.android.client.filebrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnebex.android.client.R;

/**
 * One page of {@link ImageDetailActivity}: a single image, loaded by the activity's ImageFetcher.
 * A tap on it goes to the activity, which shows or hides its chrome.
 */
public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private String mImageUrl;
    ImageView mImageView;
    ImageFetcher mImageFetcher;

    /**
     * The URL travels in the arguments, so it survives the pager recreating the fragment.
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment fragment = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageUrl = getArguments().getString(IMAGE_DATA_EXTRA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity makes its fetcher in onCreate, before the pager adds any page.
        ImageDetailActivity activity = (ImageDetailActivity) getActivity();
        mImageFetcher = activity.getImageFetcher();
        mImageFetcher.loadImage(mImageUrl, mImageView);
        mImageView.setOnClickListener(activity);
    }
}
