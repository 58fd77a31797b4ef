package app.ui.gallery;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import adapter.FolderAdapter;

import app.datacenter.ItemActionCallback;
import app.datacenter.media.PhotoFolderClickAdapter;
import app.dialog.InfoDialog;
import app.model.MusicItem;

import app.media.MediaItemHolder;

import com.valdavex.lanshare.R;

import app.list.ItemSelectionHandler;

import app.device.Device;

/**
 * The constructor used sets kind, and onLongClick casts source and item back to match.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Object source;
    public final Object item;

    public ItemLongClickListener(PreviewPagerAdapter source, MusicItem item) {
        this.kind = 0;
        this.source = source;
        this.item = item;
    }

    public ItemLongClickListener(ItemSelectionHandler source, Device item) {
        this.kind = 1;
        this.source = source;
        this.item = item;
    }

    public ItemLongClickListener(FolderAdapter source, MediaItemHolder item) {
        this.kind = 2;
        this.source = source;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0: {
                // Returning false leaves the long press unconsumed.
                return false;
            }
            case 1: {
                ItemSelectionHandler holder = (ItemSelectionHandler)this.source;
                Device device = (Device)this.item;

                // Mode 1 shows the option list.
                InfoDialog dialog = new InfoDialog(holder.context);
                dialog.tips = "复制文本";
                String[] options = new String[] {
                        "复制IP", "复制设备名", "复制网页地址", "复制所有"
                };
                ClipboardManager cm = (ClipboardManager) holder.context.
                        getSystemService(Context.CLIPBOARD_SERVICE);
                dialog.items = options;
                dialog.mode = 1;
                // The chosen option goes to a ItemActionCallback that holds the clipboard and the
                // long-pressed device.
                dialog.itemListener = new ItemActionCallback(cm, device);
                dialog.show();
                // Returning true consumes the press, so no click follows.
                return true;
            }
            default: {
                FolderAdapter that = (FolderAdapter)this.source;
                MediaItemHolder mediaItemHolder = (MediaItemHolder)this.item;

                FolderAdapter.Callback callback = that.listener;
                if (callback != null) {
                    // The listener must be a PhotoFolderClickAdapter, or the cast fails.
                    PhotoFolderClickAdapter a = (PhotoFolderClickAdapter)callback;
                    InfoDialog dialog = new InfoDialog(a.fragment.getContext(), R.style.AlertDialogTheme);
                    dialog.tips = a.fragment.getString(R.string.please_select_operation);
                    String[] options = new String[] {
                            a.fragment.getString(R.string.media_sync),
                            a.fragment.getString(R.string.cancel)
                    };
                    dialog.items = options;
                    dialog.mode = 1;
                    // The selection goes to the adapter together with the long-pressed holder.
                    dialog.itemListener = new ItemActionCallback(a, mediaItemHolder);
                    dialog.show();
                    return true;
                } else {
                    // With no listener, the press is left unconsumed.
                    return false;
                }
            }
        }
    }
}
