/*
 * Routes taps from five different list and pager adapters through one click listener class. Each
 * constructor records a kind (0 to 4) together with its adapter, a position and an item, and
 * onClick switches on that kind and casts them back. Kind 0 shows or hides the top bar of a
 * ReviewImages screen, kind 1 toggles a check box row in an InfoDialog, and kind 2 forwards a
 * device pick. Kind 3 opens a storage volume in the file list, asking for document access first
 * when needed. Kind 4 opens a finished chat transfer.
 */
package app.ui.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.RelativeLayout;

import adapter.ChatAdapter;

import app.datacenter.ScreenCallback;
import app.datacenter.ItemActionCallback;
import app.datacenter.media.FileListFragment;
import app.datacenter2.ChatFragment;
import app.dialog.InfoDialog;
import app.dialog.StorageDialog;
import app.io.DocumentPermissions;
import app.io.FileUtils;
import app.io.LogUtil;
import app.io.StorageAccess;
import app.model.FileItem;
import app.model.FolderItem;
import app.model.Item;
import app.model.MediaItem;
import app.model.StreamItem;
import app.model.UriItem;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.preview.ReviewImages;
import com.valdavex.lanshare.activity.video.VideoPlayer;

import app.ui.ToastUtil;

import android.animation.ObjectAnimator;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.preview.HideReviewBarListener;
import app.preview.ShowReviewBarTask;

import app.ui.picker.StorageAdapter;
import app.list.ItemSelectionHandler;

import app.storage.DirectoryEntry;
import app.device.Device;

public final class ItemClickListener implements View.OnClickListener {
    /**
     * Only the constructors set kind, and each pairs it with its own source and item types, which
     * is what the casts in each onClick branch rely on.
     */
    public final int kind;
    public final Object source;
    /**
     * Read only by kinds 1 and 2; the other kinds store it but never use it.
     */
    public final int position;
    public final Object item;

    /**
     * Kind 0 is a tap on a preview page; its onClick branch uses the adapter alone.
     */
    public ItemClickListener(PreviewPagerAdapter source, int position, MediaItem item) {
        this.kind = 0;
        this.source = source;
        this.position = position;
        this.item = item;
    }

    /**
     * Kind 1: position indexes the adapter's checked array, and item is the row holder whose check
     * box mirrors that entry.
     */
    public ItemClickListener(InfoDialog.CheckListAdapter source, int position, InfoDialog.ItemHolder item) {
        this.kind = 1;
        this.source = source;
        this.position = position;
        this.item = item;
    }

    /**
     * Kind 2 and the kinds after it take the item before the position, unlike kinds 0 and 1.
     */
    public ItemClickListener(ItemSelectionHandler source, Device item, int position) {
        this.kind = 2;
        this.source = source;
        this.item = item;
        this.position = position;
    }

    public ItemClickListener(StorageAdapter source, DirectoryEntry item, int position) {
        this.kind = 3;
        this.source = source;
        this.item = item;
        this.position = position;
    }

    /**
     * Kind 4 is handled by the default branch, so any kind outside 0 to 3 would also be treated as
     * a chat item.
     */
    public ItemClickListener(ChatAdapter source, Item item, int position) {
        this.kind = 4;
        this.source = source;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                PreviewPagerAdapter adapter = (PreviewPagerAdapter)this.source;
                // Nothing happens until a callback is set. The callback must be a ScreenCallback
                // whose target is a ReviewImages, or the cast fails.
                PreviewPagerAdapter.PreviewCallback callback = adapter.reviewCallback;
                if (callback != null) {
                    ReviewImages reviewImages = (ReviewImages)((ScreenCallback)callback).target;
                    // barShown flips before any animation starts, so a second tap during the 300
                    // ms slide takes the other branch. Hiding moves the bar up by its full height,
                    // for example translationY from 0 to -120 for a 120-pixel bar.
                    if (reviewImages.barShown) {
                        reviewImages.barShown = false;
                        RelativeLayout bar = reviewImages.bar;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(bar, "translationY", 0.0f, (float)(-bar.getHeight()))
                                .setDuration(300L);
                        animator.addListener(new HideReviewBarListener(reviewImages));
                        animator.start();
                    } else {
                        // Showing makes the bar visible at once and then posts ShowReviewBarTask
                        // to run on the bar 100 ms later.
                        reviewImages.barShown = true;
                        reviewImages.setBarVisible(true);
                        reviewImages.bar.postDelayed(new ShowReviewBarTask(reviewImages), 100L);
                    }
                }
                break;
            }
            case 1: {
                InfoDialog.CheckListAdapter adapter = (InfoDialog.CheckListAdapter)this.source;
                int index = this.position;
                InfoDialog.ItemHolder holder = (InfoDialog.ItemHolder)this.item;
                // The checked array holds the state and the check box is set from it, so the index
                // must lie inside that array's bounds.
                adapter.checked[index] = !adapter.checked[index];
                holder.checkBox.setChecked(adapter.checked[index]);
                break;
            }
            case 2: {
                ItemSelectionHandler handler = (ItemSelectionHandler)this.source;
                Device device = (Device)this.item;
                handler.listener.onSelected(device, this.position);
                break;
            }
            case 3: {
                StorageAdapter adapter = (StorageAdapter)this.source;
                DirectoryEntry volume = (DirectoryEntry)this.item;

                // The adapter's listener is cast to the StorageDialog that owns the picker, and
                // its context is used for the permission check.
                StorageDialog storageDialog = (StorageDialog)adapter.listener;
                // secondary volumes need a granted document tree before they can be browsed
                if (!volume.primary) {
                    // The document id of a volume root is its uuid followed by a colon, so a
                    // volume with uuid "1A2B-3C4D" becomes "1A2B-3C4D:". Below KitKat there is no
                    // document URI, and null is passed on.
                    String documentId = volume.uuid + ":";
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", documentId);
                    } else {
                        uri = null;
                    }
                    // If access is restricted and no permission is found for this volume, the tap
                    // only starts a request and returns. The volume opens on a later tap, once
                    // findPermission returns a grant.
                    if (StorageAccess.isRestricted() && DocumentPermissions.findPermission(uri, storageDialog.context) == null) {
                        Context context = storageDialog.context;
                        // A permission request needs an Activity, so any other context ends the
                        // tap with a RuntimeException.
                        if (!(context instanceof Activity)) {
                            throw new RuntimeException("\u8bf7\u624b\u52a8\u5728\u8f6f\u4ef6\u4e2d\u6388\u6743\u6b64\u6587\u4ef6\u5939");
                        }
                        DocumentPermissions.requestPermission(uri, (Activity)context);
                        return;
                    }
                }
                // Reached for primary volumes and for secondary volumes that already have access.
                StorageDialog.StorageListener dialogCallback = storageDialog.listener;
                if (dialogCallback != null) {
                    // The callback must be an ItemActionCallback holding the fragment and the picker
                    // dialog, or the casts fail.
                    ItemActionCallback pickerCallback = (ItemActionCallback)dialogCallback;
                    FileListFragment fragment = (FileListFragment)pickerCallback.target;
                    Dialog pickerDialog = (StorageDialog)pickerCallback.arg;
                    // The folder name gets a trailing slash, so "/storage/emulated/0" is loaded as
                    // "/storage/emulated/0/". The label shows the volume name, or an empty string
                    // when LogUtil.isEmpty says it is empty, and the picker is then dismissed.
                    ToastUtil.showText(volume.path);
                    FileItem folder = new FolderItem();
                    folder.name = volume.path + "/";
                    fragment.loadDirectory(folder);
                    fragment.storageText.setText(LogUtil.isEmpty(volume.name) ? "" : volume.name);
                    pickerDialog.dismiss();
                }
                break;
            }
            default: {
                ChatAdapter adapter = (ChatAdapter)this.source;
                Item item = (Item)this.item;

                // Taps do nothing unless the adapter has a long-click listener, which must be the
                // ChatFragment. The internal player preference defaults to true when unset.
                ChatAdapter.OnItemLongClickListener listener = adapter.longClickListener;
                if (listener != null) {
                    ChatFragment fragment = (ChatFragment)listener;
                    boolean internalPlayer = fragment.settings.prefs
                            .getBoolean("open_media_on_internal_player", true);
                    if (item instanceof StreamItem) {
                        ToastUtil.show(R.string.web_page_file_sharing_view_not_supported);
                    } else if (item instanceof FileItem) {
                        FileItem file = (FileItem)item;

                        // A mask other than 4 stops here with the file_transfer_unfinished
                        // message, so only mask 4 items reach the opening branches.
                        if (file.mask != 4) {
                            ToastUtil.show(R.string.file_transfer_unfinished);
                        } else if (internalPlayer && item instanceof MediaItem) {
                            // The viewer gets a new MediaItem carrying only name, size and path,
                            // while the video flag is read from the original.
                            MediaItem original = (MediaItem)file, copy = new MediaItem();
                            copy.name = original.name;
                            copy.size = original.size;
                            copy.path = original.path;
                            if (original.video) {
                                VideoPlayer.start(fragment.activity, copy);
                            } else {
                                // Images open in ReviewImages as a list holding one item.
                                List<MediaItem> images = Collections.singletonList(copy);
                                ReviewImages.start(fragment.requireContext(), images, images, 0, 0);
                            }
                        } else if (item instanceof UriItem) {
                            ToastUtil.show(R.string.file_sharing_view_not_supported);
                        } else if (item instanceof FolderItem) {
                            ToastUtil.show(R.string.folder_opening_not_supported);
                        } else if (file.mask == 4) {
                            // Opens a java.io.File built from the item's name through
                            // FileUtils.openFile.
                            FileUtils.openFile(fragment.activity, new File(file.name));
                        }
                    }
                }
            }
        }
    }
}
