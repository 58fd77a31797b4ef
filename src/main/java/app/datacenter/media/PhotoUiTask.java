/*
 * Bundles two UI steps of the photo page into one Runnable chosen by mode, so each can be posted
 * to run later. Both steps read and write the page's fields directly and change its views. They
 * must therefore run on the thread that owns those views.
 */
package app.datacenter.media;

import android.animation.ObjectAnimator;

import app.media.MediaFolder;

/**
 * Posted work for PhotoFragment. Mode 0 fades out the date label; any other mode finishes a reload
 * and then always stops the refresh spinner.
 */
public final class PhotoUiTask implements Runnable{

    public final int mode;

    public final PhotoFragment fragment;

    public PhotoUiTask(PhotoFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // timeVisible makes the fade run only once. It is cleared right away, not when the
                // 300 ms animation ends.
                if (fragment.timeVisible) {
                    // 隐藏日期控件，设置渐变动画
                    ObjectAnimator.ofFloat(fragment.timeText, "alpha", 1f, 0f).setDuration(300).start();
                    fragment.timeVisible = false;
                }
                return;
            }
            default: {
                // After a reload, reopen the folder being shown, or show the folder list
                if (fragment.folderShown) {
                    // currentFolder must be set whenever folderShown is true, because its id is
                    // read for each folder in the list.
                    for (MediaFolder folder : fragment.folders) {
                        // Matched by id. If no folder in the reloaded list matches, no folder is
                        // reopened.
                        if (folder.id.equals(fragment.currentFolder.id)) {
                            fragment.showPhotoFolder(folder);
                            break;
                        }
                    }
                } else {
                    if (fragment.folders != null) {
                        // Forced true so that showFolders passes its own guard. The list then
                        // starts at the top.
                        fragment.folderShown = true;
                        fragment.scrollPosition = 0;
                        fragment.showFolders();
                    }
                }
                // Reached on both branches, including when no folder matches or folders is null.
                fragment.swipeRefresh.setRefreshing(false);
            }
        }
    }
}
