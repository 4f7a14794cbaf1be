package com.elnebex.android.client.browse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.filebrowser.BrowserHistoryStack;

/**
 * One drawer entry of MainActivity: a stack of FileBrowserFragments on the child fragment manager,
 * one per opened folder. Back pops the top folder (MainActivity pops the child back stack), and the
 * activity title follows the folder on top.
 */
public class FileBrowserContainerFragment extends Fragment implements FileBrowserFragment.FileBrowserListener {

    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String PATH_KEY = "PATH_KEY";

    public static FileBrowserContainerFragment newInstance(String title, String path) {
        FileBrowserContainerFragment fragment = new FileBrowserContainerFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(PATH_KEY, path);
        fragment.setArguments(args);
        return fragment;
    }

    public FileBrowserContainerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the child fragment manager restores the folder stack itself.
        if (savedInstanceState == null) {
            FileBrowserFragment root = FileBrowserFragment.newInstance(getArguments().getString(TITLE_KEY),
                    getArguments().getString(PATH_KEY));
            getChildFragmentManager().beginTransaction().add(R.id.file_browser_container, root).commit();
        }
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filebrowser_container, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    /**
     * Runs for every child, also for those the child fragment manager re-creates, so each folder
     * list reports its taps here.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        ((FileBrowserFragment) childFragment).setFileBrowserListener(this);
    }

    /**
     * The child URL is built as the legacy browser built it, so devices, virtual folders and shared
     * folders open the same paths.
     */
    @Override
    public void onFolderSelected(UploadListItem item) {
        String url = new BrowserHistoryStack(getCurrentFileBrowser().getBaseUrl(), false).getForwardUrlFromItem(item);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.file_browser_container, FileBrowserFragment.newInstance(item.title, url))
                .addToBackStack(null)
                .commit();
    }

    private FileBrowserFragment getCurrentFileBrowser() {
        return (FileBrowserFragment) getChildFragmentManager().findFragmentById(R.id.file_browser_container);
    }

    private void updateTitle() {
        getActivity().setTitle(getCurrentFileBrowser().getName());
    }
}
