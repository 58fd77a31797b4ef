package app.dialog;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.FileAdapter;
import adapter.FileListAdapter;
import app.datacenter.media.FileFragmentCallback;
import app.datacenter.media.FileListFragment;
import app.datacenter.media.MusicFragment;
import app.datacenter.media.MusicItemListener;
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
     * FileListAdapter. onClick casts target by this value, so kind and target type must always
     * match.
     */
    public final int kind;
    /**
     * Adapter position captured when the listener was created. It is not re-read on click.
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

    // Item of a FileListAdapter.
    public ClickAction(FileListAdapter adapter, int position) {
        this.kind = 3;
        this.target = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                InfoDialog.TextListAdapter a = (InfoDialog.TextListAdapter) target;
                int pos = position;

                // The dialog is dismissed whether or not an item listener is set.
                InfoDialog.ItemClickListener listener = a.getDialog().itemListener;
                if (listener != null) {
                    listener.onItemClick(pos);
                }
                a.getDialog().dismiss();
                break;
            }
            case 1: {
                SharePopup p = (SharePopup) target;

                p.callback.getClass();
                break;
            }
            case 2: {
                FileAdapter fa = (FileAdapter) target;
                int pos = position;
                FileFragmentCallback cb = (FileFragmentCallback) fa.listener;
                FileListFragment owner = cb.fragment;

                // Position 0 acts as the parent entry. At the root, where the stack is empty, the
                // click does nothing.
                if (pos == 0) {
                    boolean isEmptyStack = owner.positionStack.isEmpty();
                    if (!isEmptyStack) {
                        owner.navigateUp();
                    }
                } else {
                    FileItem item = owner.entries.get(pos);
                    if (item.getItemType() == 6) {
                        // The cast assumes the recycler uses a LinearLayoutManager; any other
                        // manager throws ClassCastException.
                        RecyclerView.LayoutManager lm = owner.fileRecycler.getLayoutManager();
                        lm.getClass();
                        int firstVisible = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                        // Pushed before loadDirectory, so the stack keeps the value taken from the
                        // list being left.
                        owner.positionStack.add(Integer.valueOf(firstVisible));
                        owner.loadDirectory(item);
                        owner.saveLastPath(item);
                    } else {
                        FileListFragment.showFileMenu(owner, item);
                    }
                    FileListFragment fv = owner;
                    fv.getClass();
                    // Runs for both directories and files, but not for the position 0 entry.
                    TaskRunner.execute(new ScrollFocusTask(fv, 0), false);
                }
                break;
            }
            // Covers kind 3. The target must be a FileListAdapter whose listener is a
            // MusicItemListener.
            default: {
                FileListAdapter la = (FileListAdapter) target;
                int pos = position;
                MusicItemListener cb = (MusicItemListener) la.listener;
                AudioItem item = cb.fragment.tracks.get(pos);
                MusicFragment mf = cb.fragment;
                // Set before playTrack, so currentIndex already matches item while the track
                // starts.
                mf.currentIndex = pos;
                mf.playTrack(item);
                break;
            }
        }
    }
}
