/*
 * Click handler created for each music track row. It passes the click to
 * MusicListAdapter.toggleSelection with the holder, track and index captured when it was built.
 * type is stored, but every value, 0 or otherwise, leads to that same call.
 */
package adapter;

import android.view.View;

import app.model.AudioItem;

public final class ItemClickListener implements View.OnClickListener {
    public final int type;
    public final MusicListAdapter adapter;
    public final MusicListAdapter.TrackHolder holder;
    public final AudioItem item;
    public final int position;

    public ItemClickListener(MusicListAdapter adapter, MusicListAdapter.TrackHolder trackHolder, AudioItem track, int index, int type) {
        this.type = type;
        this.adapter = adapter;
        this.holder = trackHolder;
        this.item = track;
        this.position = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                adapter.toggleSelection(holder, item, position);
                return;
            default:
                adapter.toggleSelection(holder, item, position);
                return;
        }
    }
}
