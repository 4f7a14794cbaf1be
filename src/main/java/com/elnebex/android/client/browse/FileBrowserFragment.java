/*
 * Lists the contents of one folder, whose address is given as a base URL in the fragment's
 * arguments. onCreate reads the name and URL, and onCreateView binds the views, builds the adapter
 * over the shared files list and starts a BetterGetFolderTask3 whose result replaces that list.
 * Tapping a picture opens the image viewer over every picture in the list, tapping another file
 * downloads and opens it, and tapping anything else goes to the FileBrowserListener. Long presses
 * start FileBrowserActionMode for any item but a DeviceInfo. The listener is held only in a field
 * set through setFileBrowserListener.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterGetFolderTask3;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for listing folders and files
 */
public class FileBrowserFragment extends Fragment implements FileBrowserAdapter.OnItemClickedListener {

    /**
     * Stays null until setFileBrowserListener is called; while it is null, taps on folders do
     * nothing.
     */
    private FileBrowserListener mListener;
    private static final String NAME_KEY = "NAME_KEY";
    private static final String BASE_URL_KEY = "BASE_URL_KEY";
    private String name;
    private String baseUrl;
    @BindView(R.id.files) RecyclerView recyclerView;
    @BindView(R.id.empty_view) TextView emptyView;
    @BindView(R.id.progressOverlay) LinearLayout progressOverlay;

    private FileBrowserAdapter mAdapter;
    /**
     * Starts empty and is replaced by each folder result; after a load the same list object is
     * also the adapter's data.
     */
    private List<UploadListItem> files = new ArrayList<>();

    /**
     * Name and URL go into the arguments Bundle, so they survive when the framework recreates the
     * fragment through the empty constructor.
     */
    public static FileBrowserFragment newInstance(String name, String baseUrl) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString(NAME_KEY, name);
        args.putString(BASE_URL_KEY, baseUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public constructor with no arguments to recreate the fragment.
     */
    public FileBrowserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            name = getArguments().getString(NAME_KEY);
            baseUrl = getArguments().getString(BASE_URL_KEY);
            JottaLog.d("Base url: " + baseUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filebrowser, container, false);
        ButterKnife.bind(this, view);

        setupRecyclerView();
        // Loading runs on each view creation; when files still holds an earlier result, those rows
        // show while the new load runs.
        loadFiles();

        return view;
    }

    private void setupRecyclerView() {
        mAdapter = new FileBrowserAdapter(getActivity(), files, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setFileBrowserListener(FileBrowserListener listener) {
        this.mListener = listener;
    }

    private void loadFiles() {
        // The progress overlay replaces the list only when nothing is shown yet; a reload keeps
        // the old rows visible until the result arrives.
        final boolean hasExistingContent = files.size() != 0;
        if (!hasExistingContent) {
            showLoading(true);
        }

        BetterGetFolderTask3 folderTask;
        folderTask = new BetterGetFolderTask3(baseUrl) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public void onResultReady(List<UploadListItem> result) {
                files = result;
                mAdapter.updateFiles(result);
                showLoading(false);
                // showLoading(false) first makes the list visible, then an empty result swaps it
                // for the empty view.
                if (result.size() == 0) {
                    showEmptyView();
                }
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                // A failure only hides the overlay, leaving any earlier rows, or an empty list, on
                // screen.
                showLoading(false);
            }

        };

        folderTask.execute();
    }

    /**
     * Called by FileBrowserUtils.restoreFromTrash after a restore succeeds.
     */
    public void reload() {
        loadFiles();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getName() {
        return name;
    }

    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        progressOverlay.setVisibility(View.GONE);
    }

    /**
     * The empty view is always hidden here, and exactly one of the list and the overlay is
     * visible.
     */
    private void showLoading(boolean show) {
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        progressOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(UploadListItem item) {
        // Only FileItemInfo items count as files here; folders, devices and other item types go to
        // the listener.
        if (item instanceof FileItemInfo) {
            JottaLog.d("Clicked: " + item);
            FileItemInfo fileInfo = (FileItemInfo) item;
            if (fileInfo.type == UploadListItem.ItemType.PICTURE) {
                openMediaViewer(fileInfo);
            } else {
                FileBrowserUtils.downloadFile(getActivity(), fileInfo, true);
            }
        } else {
            if (mListener != null) {
                // Notify the listener of the selected folder.
                mListener.onFolderSelected(item);
            }
        }
    }

    @Override
    public void onItemLongClicked(UploadListItem uploadItem) {
        // Device rows get no contextual actions.
        if (uploadItem instanceof DeviceInfo) {
            return;
        }

        // Passing this fragment lets the action mode's restore entry call reload.
        getActivity().startActionMode(new FileBrowserActionMode(getActivity(), uploadItem, this));
    }

    /**
     * Builds the viewer's list from the pictures in files, in list order, and finds the tapped
     * picture's position in that list. For example, files [folder, A, doc, B] with B tapped gives
     * pictures [A, B] and index 1. If no entry equals the tapped one, the index stays 0.
     */
    private void openMediaViewer(FileItemInfo fileInfo) {
        ArrayList<FileItemInfo> pictures = new ArrayList<>();
        int index = 0;
        int myIndex = 0;
        for (UploadListItem uploadItem : files) {
            if (uploadItem instanceof FileItemInfo
                    && ((FileItemInfo) uploadItem).type == UploadListItem.ItemType.PICTURE) {
                FileItemInfo fileItem = (FileItemInfo) uploadItem;
                pictures.add(fileItem);
                if (fileItem.equals(fileInfo)) {
                    myIndex = index;
                }
                index ++;
            }
        }

        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
        // The picture list goes to the viewer through a static field; only the start index travels
        // as an Intent extra.
        ImageViewerActivity.fileItems = pictures;
        intent.putExtra("index", myIndex);
        getActivity().startActivity(intent);
    }

    public interface FileBrowserListener {
        public void onFolderSelected(UploadListItem item);
    }
}
