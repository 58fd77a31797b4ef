/*
 * Long-press handler shared by two adapters: the constructor used sets kind, and onLongClick casts
 * adapter back to that type. Both branches fetch the pressed item by position from the fragment's
 * list and fill an InfoDialog in mode 1 with a prompt and seven labels. They then give the dialog
 * an ItemActionCallback holding the item.
 */
package app.listener;

import android.view.View;

import com.valdavex.lanshare.R;

import adapter.FileGridAdapter;
import adapter.MusicListAdapter;
import app.datacenter.ItemActionCallback;
import app.datacenter.media.GridFragment;
import app.datacenter.media.TrackListCallback;
import app.dialog.InfoDialog;
import app.model.AudioItem;
import app.model.FileItem;

/**
 * Long press on a track row (kind 0) or a grid cell (kind 1): opens the operation menu whose
 * entries match the ItemActionCallback mode that handles it (12 for tracks, 13 for grid entries).
 */
public final class LongClickListener implements View.OnLongClickListener {
    /**
     * Set only by the constructors, 0 for MusicListAdapter and 1 for FileGridAdapter; the casts in
     * onLongClick depend on it.
     */
    public final int kind;
    public final Object adapter;
    /**
     * Index captured when the listener was made; the fragment's list must still hold it when
     * pressed, or get fails.
     */
    public final int position;

    public LongClickListener(MusicListAdapter adapter, int position) {
        this.kind = 0;
        this.adapter = adapter;
        this.position = position;
    }

    public LongClickListener(FileGridAdapter adapter, int position) {
        this.kind = 1;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        if (kind == 0) {
            MusicListAdapter listAdapter = (MusicListAdapter) adapter;
            // The adapter's listener must be a TrackListCallback here, or the cast throws.
            TrackListCallback listener = (TrackListCallback) listAdapter.listener;
            AudioItem track = listAdapter.fragment.tracks.get(position);
            InfoDialog dialog = new InfoDialog(listAdapter.fragment.getContext(), R.style.AlertDialogTheme);
            dialog.tips = listAdapter.fragment.getString(R.string.please_select_operation);
            // Row order here must keep matching the operations of the callback's mode; moving a
            // label changes which operation its row runs.
            dialog.items = new String[]{
                    listAdapter.fragment.getString(R.string.send), listAdapter.fragment.getString(R.string.open),
                    listAdapter.fragment.getString(R.string.info), listAdapter.fragment.getString(R.string.play),
                    listAdapter.fragment.getString(R.string.generate_ipv6_sharing_link),
                    listAdapter.fragment.getString(R.string.generate_ipv4_sharing_link),
                    listAdapter.fragment.getString(R.string.cancel)
            };
            dialog.mode = 1;
            dialog.itemListener = new ItemActionCallback(listener, track);
            dialog.show();
            // Returning true consumes the long press.
            return true;
        }
        FileGridAdapter gridAdapter = (FileGridAdapter) adapter;
        GridFragment host = gridAdapter.host;
        FileItem entry = host.entries.get(position);
        InfoDialog dialog = new InfoDialog(host.getContext(), R.style.AlertDialogTheme);
        dialog.tips = host.getString(R.string.please_select_operation);
        dialog.items = new String[]{
                host.getString(R.string.send), host.getString(R.string.backup),
                host.getString(R.string.open), host.getString(R.string.uninstall),
                host.getString(R.string.generate_ipv6_sharing_link),
                host.getString(R.string.generate_ipv4_sharing_link),
                host.getString(R.string.cancel)
        };
        dialog.mode = 1;
        // For grid entries the host fragment itself is the callback's target.
        dialog.itemListener = new ItemActionCallback(host, entry);
        dialog.show();
        return true;
    }
}
