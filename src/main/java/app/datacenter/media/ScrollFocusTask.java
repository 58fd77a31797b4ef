/*
 * Moves focus to the first fully visible file row after navigateUp relists: kind 0 waits 100 ms
 * and then posts kind 1 with the flag true, which requests focus on that row's item view.
 */
package app.datacenter.media;


import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.base.view.MLinearLayoutManager;

import app.io.TaskRunner;

import java.util.concurrent.TimeUnit;

public final class ScrollFocusTask implements Runnable {

    public final int kind;
    public final FileListFragment fragment;

    // 0: wait briefly, then run again; otherwise: focus the first fully visible item
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    // The wait lets the rows loaded by navigateUp be laid out before the lookup;
                    // an interrupt only cuts it short.
                    TimeUnit.MILLISECONDS.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                TaskRunner.execute(new ScrollFocusTask(fragment, 1), true);
                break;
            default:
                MLinearLayoutManager layoutManager = fragment.layoutManager;
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                RecyclerView.ViewHolder viewHolder = fragment.fileRecycler.findViewHolderForAdapterPosition(position);
                // There is no holder when the position is RecyclerView.NO_POSITION or the row is
                // not laid out, and then nothing gets focus.
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus();
                }
                break;
        }
    }

    public ScrollFocusTask(FileListFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
