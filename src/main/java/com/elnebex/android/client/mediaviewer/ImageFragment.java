/*
 * Shows a single image in a pinch-zoomable view. newInstance stores the file item in the
 * fragment's argument Bundle, onCreate reads it back, and onCreateView loads it through the app's
 * shared Picasso instance into a PhotoView. While it loads, a loading view stands in for the
 * image, and an error message replaces both if there is no item or the load fails.
 */
package com.elnebex.android.client.mediaviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.data.FileItemInfo;
import com.squareup.picasso.Callback;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment {

    private FileItemInfo fileItem;

    @BindView(R.id.error_message)
    TextView errorMessage;

    @BindView(R.id.loading)
    LinearLayout loadingView;

    @BindView(R.id.backgroundImage)
    PhotoView photoView;

    /**
     * The item is passed through setArguments rather than a field, so Android can restore it when
     * it recreates the fragment; the "fileItem" key must match the one read in onCreate.
     */
    public static ImageFragment newInstance(FileItemInfo fileItem) {
        Bundle args = new Bundle();

        args.putParcelable("fileItem", fileItem);

        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value is null if the Bundle holds no parcelable under this key, and onCreateView
        // turns that case into the error message.
        fileItem = getArguments().getParcelable("fileItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        ButterKnife.bind(this, view);

        if (fileItem == null) {
            showError();
        } else {
            // The attacher is created before loading starts, and update() is called after success
            // so that its zoom bounds match the drawable Picasso has just set.
            final PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);
            setLoading(true);
            // A fixed thumbnail-mode query string is appended to localPath, so localPath must be a
            // URL Picasso can load that does not already hold a query.
            ElneBexApp.getPicasso().load(fileItem.localPath + "?mode=thumb&ts=WXL").into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    setLoading(false);
                    attacher.update();
                }

                @Override
                public void onError() {
                    showError();
                }
            });
        }


        return view;
    }

    /**
     * Keeps the image and the loading view mutually exclusive; the error message's visibility is
     * left unchanged.
     */
    private void setLoading(boolean show) {
        photoView.setVisibility(show ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError() {
        photoView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText("Error loading image :(");
    }

}
