package media;

import android.app.Activity;

import java.io.File;

import app.datacenter.media.PhotoFragment;
import app.dialog.InfoDialog;
import app.dialog.PropertiesDialog;
import app.io.AppUtils;
import app.io.FileUtils;
import app.model.MediaItem;

/**
 * Menu of a long-pressed photo or video (adapter.ItemLongClickListener): send, info, open, IPv6
 * link, IPv4 link, cancel, in that order. The trailing cancel falls into default.
 */
public final class FileOptionHandler implements InfoDialog.ItemClickListener {
    public final PhotoFragment.PhotoClickHandler listener;
    public final MediaItem item;
    public final File file;

    public FileOptionHandler(PhotoFragment.PhotoClickHandler listener, MediaItem item, File file) {
        this.listener = listener;
        this.item = item;
        this.file = file;
    }

    @Override
    public void onItemClick(int position) {
        PhotoFragment fragment = listener.fragment;
        switch (position) {
            case 0:
                fragment.activity.selectItem(item);
                break;
            case 1:
                new PropertiesDialog(fragment.getContext(), file.getPath()).show();
                break;
            case 2:
                FileUtils.openFile((Activity) fragment.getContext(), file);
                break;
            case 3:
                AppUtils.showValidDaysDialog(false, item, fragment.getContext());
                break;
            case 4:
                AppUtils.showValidDaysDialog(true, item, fragment.getContext());
                break;
            default:
                break;
        }
    }
}
