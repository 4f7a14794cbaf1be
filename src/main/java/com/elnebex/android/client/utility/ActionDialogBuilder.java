package com.elnebex.android.client.utility;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the list of actions the long-press dialog offers for an item: restore or delete for good
 * in the trash, open, download, send link or delete for a file, delete for a folder, nothing for a
 * device.
 */
public class ActionDialogBuilder {

    public enum FileAction {
        RESTORE_FROM_TRASH(R.string.file_action_restore),
        SOFT_DELETE(R.string.file_action_delete),
        HARD_DELETE(R.string.file_action_delete_permanently),
        EMAIL(R.string.file_action_share_link),
        OPEN(R.string.file_action_open),
        DOWNLOAD(R.string.file_action_download);

        public final int labelResId;

        FileAction(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    /**
     * One entry of the dialog; the adapter shows it through toString().
     */
    public static class FileActionWrapper {
        public FileAction action;
        private String label;

        public FileActionWrapper(Context context, FileAction action) {
            this.action = action;
            this.label = context.getString(action.labelResId);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static List<FileAction> getActions(UploadListItem item) {
        List<FileAction> actions = new ArrayList<FileAction>();
        // Trash is checked first, so a trashed file gets only the trash actions.
        if (item.isInTrash()) {
            actions.add(FileAction.RESTORE_FROM_TRASH);
            actions.add(FileAction.HARD_DELETE);
        } else if (item instanceof AbstractFileItemInfo) {
            actions.add(FileAction.OPEN);
            actions.add(FileAction.DOWNLOAD);
            actions.add(FileAction.EMAIL);
            actions.add(FileAction.SOFT_DELETE);
        } else if (!(item instanceof DeviceInfo)) {
            actions.add(FileAction.SOFT_DELETE);
        }
        return actions;
    }

    public static boolean hasActions(UploadListItem item) {
        return !getActions(item).isEmpty();
    }

    public static ArrayAdapter<FileActionWrapper> geActionDialogAdapter(Context context, int layoutResId, UploadListItem item) {
        List<FileActionWrapper> wrappers = new ArrayList<FileActionWrapper>();
        for (FileAction action : getActions(item)) {
            wrappers.add(new FileActionWrapper(context, action));
        }
        return new ArrayAdapter<FileActionWrapper>(context, layoutResId, wrappers);
    }
}
