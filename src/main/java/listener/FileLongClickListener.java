package listener;

import android.view.View;

import adapter.FileAdapter;
import app.datacenter.media.FileListFragment;

/**
 * Long press on a file row opens the same menu as a tap on a file. Row 0, the parent entry, has
 * no menu and leaves the press unconsumed.
 */
public final class FileLongClickListener implements View.OnLongClickListener {
    public final FileAdapter adapter;
    public final int position;

    public FileLongClickListener(FileAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        if (position == 0) {
            return false;
        }
        FileListFragment host = adapter.host;
        FileListFragment.showFileMenu(host, host.entries.get(position));
        return true;
    }
}
