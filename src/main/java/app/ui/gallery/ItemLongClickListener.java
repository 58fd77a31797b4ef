/*
 * Handles long presses for three adapters in one listener class, choosing the behaviour by the
 * kind set in the constructor. A preview page declines the press. A device opens an InfoDialog
 * with four text options, wired to the clipboard and that device. A media folder opens a
 * sync-or-cancel dialog, but only when the folder adapter has a listener. The boolean returned
 * tells Android whether the press was consumed.
 */
package app.ui.gallery;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import adapter.FolderAdapter;

import app.datacenter.ItemActionCallback;
import app.datacenter.media.PhotoFolderCallback;
import app.dialog.InfoDialog;
import app.model.MediaItem;

import app.media.MediaFolder;

import com.valdavex.lanshare.R;

import app.list.ItemSelectionHandler;

import app.device.Device;

public final class ItemLongClickListener implements View.OnLongClickListener {
    /**
     * Each constructor sets kind to match its source and item types, and the casts in onLongClick
     * depend on that pairing.
     */
    public final int kind;
    public final Object source;
    public final Object item;

    public ItemLongClickListener(PreviewPagerAdapter source, MediaItem item) {
        this.kind = 0;
        this.source = source;
        this.item = item;
    }

    public ItemLongClickListener(ItemSelectionHandler source, Device item) {
        this.kind = 1;
        this.source = source;
        this.item = item;
    }

    public ItemLongClickListener(FolderAdapter source, MediaFolder item) {
        this.kind = 2;
        this.source = source;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0: {
                // Returning false leaves the long press unconsumed on preview pages.
                return false;
            }
            case 1: {
                ItemSelectionHandler handler = (ItemSelectionHandler)this.source;
                Device device = (Device)this.item;

                // The clipboard service comes from the same handler context that the dialog is
                // built with.
                InfoDialog dialog = new InfoDialog(handler.context);
                dialog.tips = "复制文本";
                String[] options = new String[] {
                        "复制IP", "复制设备名", "复制网页地址", "复制所有"
                };
                ClipboardManager clipboard = (ClipboardManager) handler.context.
                        getSystemService(Context.CLIPBOARD_SERVICE);
                // Mode 1 is what both dialogs in this class use to show the options array.
                dialog.items = options;
                dialog.mode = 1;
                // The chosen option goes to an ItemActionCallback that holds the clipboard and the
                // long-pressed device.
                dialog.itemListener = new ItemActionCallback(clipboard, device);
                dialog.show();
                return true;
            }
            default: {
                FolderAdapter adapter = (FolderAdapter)this.source;
                MediaFolder folder = (MediaFolder)this.item;

                FolderAdapter.Callback callback = adapter.listener;
                if (callback != null) {
                    // The listener must be a PhotoFolderCallback, or the cast fails.
                    PhotoFolderCallback folderCallback = (PhotoFolderCallback)callback;
                    // The dialog uses the fragment's context and AlertDialogTheme, with option
                    // labels taken from string resources.
                    InfoDialog dialog = new InfoDialog(folderCallback.fragment.getContext(), R.style.AlertDialogTheme);
                    dialog.tips = folderCallback.fragment.getString(R.string.please_select_operation);
                    String[] options = new String[] {
                            folderCallback.fragment.getString(R.string.media_sync),
                            folderCallback.fragment.getString(R.string.cancel)
                    };
                    dialog.items = options;
                    dialog.mode = 1;
                    // The selection goes to the callback together with the long-pressed folder.
                    dialog.itemListener = new ItemActionCallback(folderCallback, folder);
                    dialog.show();
                    return true;
                } else {
                    // Without a listener there is nothing to offer, so the press is not consumed.
                    return false;
                }
            }
        }
    }
}
