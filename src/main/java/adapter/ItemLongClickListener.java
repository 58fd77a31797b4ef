/*
 * Handles long presses on app rows and photo rows, chosen by mode: the app constructor sets 0 and
 * the photo constructor sets 1. Each branch builds an InfoDialog with a prompt and a list of
 * action labels, sets the dialog's mode to 1 and hands the choice to a callback. Apps use
 * ItemActionCallback and photos use FileOptionHandler. Adapter, holder and item are stored as
 * Object and cast back in onLongClick, so they must match the mode. Both branches return true,
 * consuming the long press.
 */
package adapter;

import android.view.View;

import com.valdavex.lanshare.R;

import app.datacenter.ItemActionCallback;
import app.dialog.InfoDialog;
import app.datacenter.media.AppListFragment;
import app.datacenter.media.PhotoFragment;
import media.FileOptionHandler;
import app.model.MediaItem;
import app.model.ApkItem;

import java.io.File;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object adapter;
    public final Object holder;
    public final Object item;

    @Override
    public final boolean onLongClick(View view) {
        // Any mode other than 0 takes the photo branch.
        switch (mode) {
            case 0:
                AppListAdapter appListAdapter = (AppListAdapter) adapter;
                AppListAdapter.AppViewHolder appViewHolder = (AppListAdapter.AppViewHolder) holder;
                ApkItem apkItem = (ApkItem) item;
                appListAdapter.getClass();
                appViewHolder.getAdapterPosition();
                AppListFragment fragment = appListAdapter.fragment;
                fragment.getClass();
                InfoDialog appDialog = new InfoDialog(fragment.getContext(), R.style.AlertDialogTheme);
                appDialog.tips = fragment.getString(R.string.please_select_operation);
                // Eight labels for apps, ending with cancel; ItemActionCallback receives the
                // fragment and the ApkItem, not this array.
                appDialog.items = new String[] {
                        fragment.getString(R.string.send), fragment.getString(R.string.backup), fragment.getString(R.string.info),
                        fragment.getString(R.string.open), fragment.getString(R.string.uninstall), fragment.getString(R.string.generate_ipv6_sharing_link),
                        fragment.getString(R.string.generate_ipv4_sharing_link), fragment.getString(R.string.cancel)
                };
                appDialog.mode = 1;
                appDialog.itemListener = new ItemActionCallback(fragment, apkItem);
                appDialog.show();
                return true;
            default:
                PhotoAdapter photoAdapter = (PhotoAdapter) adapter;
                PhotoAdapter.PhotoViewHolder photoViewHolder = (PhotoAdapter.PhotoViewHolder) holder;
                MediaItem mediaItem = (MediaItem) item;
                photoAdapter.getClass();
                photoViewHolder.getAdapterPosition();
                // The adapter's itemListener must be a PhotoFragment.PhotoClickHandler.
                PhotoFragment.PhotoClickHandler listener = (PhotoFragment.PhotoClickHandler) photoAdapter.itemListener;
                listener.getClass();
                // The item's name is treated as a file path.
                String path = mediaItem.name;
                InfoDialog photoDialog = new InfoDialog(listener.fragment.getContext(), R.style.AlertDialogTheme);
                photoDialog.tips = listener.fragment.getString(R.string.please_select_operation);
                File file = new File(path);
                // File.canWrite is false for a missing file as well as a read-only one, so both
                // cases lead to the one-entry menu.
                final boolean canWrite = file.canWrite();
                String sendLabel = listener.fragment.getString(R.string.send);
                // A writable file offers six entries, from send to cancel; otherwise only send is
                // listed.
                photoDialog.items = canWrite ? new String[] {
                        sendLabel,
                        listener.fragment.getString(R.string.info),
                        listener.fragment.getString(R.string.open),
                        listener.fragment.getString(R.string.generate_ipv6_sharing_link),
                        listener.fragment.getString(R.string.generate_ipv4_sharing_link),
                        listener.fragment.getString(R.string.cancel)
                } : new String[]{sendLabel};
                photoDialog.mode = 1;
                // The handler gets the same File whose writability chose the menu.
                photoDialog.itemListener = new FileOptionHandler(listener, mediaItem, file);
                photoDialog.show();
                return true;
        }
    }

    public ItemLongClickListener(AppListAdapter appAdapter, AppListAdapter.AppViewHolder appHolder, ApkItem apk) {
        mode = 0;
        adapter = appAdapter;
        holder = appHolder;
        item = apk;
    }

    public ItemLongClickListener(PhotoAdapter photoAdapter, PhotoAdapter.PhotoViewHolder photoHolder, MediaItem photoItem) {
        mode = 1;
        adapter = photoAdapter;
        holder = photoHolder;
        item = photoItem;
    }


}
