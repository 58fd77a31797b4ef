/*
 * Routes a click on one row of several list UIs to the matching handler, using one listener class
 * for four target kinds. Each constructor sets kind from the target's static type and stores the
 * row position, and onClick casts target back according to kind. Kind 0 reports the row to the
 * owning InfoDialog's item listener and closes the dialog. Kind 2 drives navigation in a
 * FileListFragment. The default branch starts a track in a MusicFragment. The position is captured
 * when the listener is built, so it is the row index at bind time.
 */
package app.dialog;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.FileAdapter;
import adapter.MusicListAdapter;
import app.datacenter.media.FileFragmentCallback;
import app.datacenter.media.FileListFragment;
import app.datacenter.media.MusicFragment;
import app.datacenter.media.TrackListCallback;
import app.datacenter.media.ScrollFocusTask;
import app.io.TaskRunner;
import app.model.AudioItem;
import app.model.FileItem;
import app.ui.picker.SharePopup;

/**
 * Per-position {@link View.OnClickListener}; {@link #kind} selects which target it acts on.
 */
public final class ClickAction implements View.OnClickListener {
    /**
     * Selects the target type: 0 InfoDialog text list, 1 SharePopup, 2 FileAdapter, 3
     * MusicListAdapter. onClick casts target by this value, so kind and target type must always
     * match.
     */
    public final int kind;
    /**
     * Adapter row index captured at construction. It is used as an index into the list held by the
     * target's fragment or dialog.
     */
    public final int position;
    public final Object target;

    // Item of the plain text list in InfoDialog.
    public ClickAction(InfoDialog.TextListAdapter adapter, int position) {
        this.kind = 0;
        this.target = adapter;
        this.position = position;
    }

    // Item of a SharePopup.
    public ClickAction(SharePopup popup, int position) {
        this.kind = 1;
        this.target = popup;
        this.position = position;
    }

    // Item of a FileAdapter.
    public ClickAction(FileAdapter adapter, int position) {
        this.kind = 2;
        this.target = adapter;
        this.position = position;
    }

    // Item of a MusicListAdapter.
    public ClickAction(MusicListAdapter adapter, int position) {
        this.kind = 3;
        this.target = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                InfoDialog.TextListAdapter adapter = (InfoDialog.TextListAdapter) target;

                // The item listener is optional. The dialog is dismissed whether or not one is
                // set, and only after the listener has run.
                InfoDialog.ItemClickListener listener = adapter.getDialog().itemListener;
                if (listener != null) {
                    listener.onItemClick(position);
                }
                adapter.getDialog().dismiss();
                break;
            }
            case 1: {
                SharePopup popup = (SharePopup) target;

                // This only dereferences the popup's callback, so a null callback throws
                // NullPointerException. No other action is taken for this kind.
                popup.callback.getClass();
                break;
            }
            case 2: {
                FileAdapter adapter = (FileAdapter) target;
                FileFragmentCallback callback = (FileFragmentCallback) adapter.listener;
                FileListFragment fragment = callback.fragment;

                // Row 0 acts as the step-up row. It calls navigateUp only when positionStack holds
                // an earlier entry, so at the top level a click on it does nothing.
                if (position == 0) {
                    boolean isEmptyStack = fragment.positionStack.isEmpty();
                    if (!isEmptyStack) {
                        fragment.navigateUp();
                    }
                } else {
                    // Any other row is looked up in fragment.entries by the same index the adapter
                    // bound it at.
                    FileItem item = fragment.entries.get(position);
                    // Items of type 6 are opened with loadDirectory and recorded with
                    // saveLastPath. Every other type opens the file menu instead.
                    if (item.getItemType() == 6) {
                        RecyclerView.LayoutManager layoutManager = fragment.fileRecycler.getLayoutManager();
                        layoutManager.getClass();
                        // The cast assumes fileRecycler uses a LinearLayoutManager. The first
                        // visible row is pushed onto positionStack, the same stack that row 0
                        // checks before calling navigateUp.
                        int firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        fragment.positionStack.add(Integer.valueOf(firstVisible));
                        fragment.loadDirectory(item);
                        fragment.saveLastPath(item);
                    } else {
                        FileListFragment.showFileMenu(fragment, item);
                    }
                    // This task is queued after both branches above, but not for row 0.
                    TaskRunner.execute(new ScrollFocusTask(fragment, 0), false);
                }
                break;
            }
            // Covers kind 3. The target must be a MusicListAdapter whose listener is a
            // TrackListCallback.
            default: {
                MusicListAdapter adapter = (MusicListAdapter) target;
                TrackListCallback callback = (TrackListCallback) adapter.listener;
                AudioItem item = callback.fragment.tracks.get(position);
                MusicFragment fragment = callback.fragment;
                // currentIndex is set before playTrack, so it already points at the clicked row
                // while the track starts.
                fragment.currentIndex = position;
                fragment.playTrack(item);
                break;
            }
        }
    }
}
