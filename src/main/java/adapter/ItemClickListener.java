package adapter;

import android.view.View;

import app.model.AppItem;

/**
 * Both types do the same thing: toggle the item's selection. type only records which view the
 * listener was attached to.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int type;
    public final MusicListAdapter adapter;
    public final MusicListAdapter.TrackHolder holder;
    public final AppItem item;
    public final int position;

    public ItemClickListener(MusicListAdapter adapter, MusicListAdapter.TrackHolder fileHolder, AppItem appItem, int index, int type) {
        this.type = type;
        this.adapter = adapter;
        this.holder = fileHolder;
        this.item = appItem;
        this.position = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MusicListAdapter fileListAdapter = this.adapter;
                MusicListAdapter.TrackHolder fileHolder = this.holder;
                AppItem appItem = this.item;
                int index = this.position;
                fileListAdapter.toggleSelection(fileHolder, appItem, index);
                return;
            default:
                MusicListAdapter fileListAdapter2 = this.adapter;
                MusicListAdapter.TrackHolder fileHolder2 = this.holder;
                AppItem appItem2 = this.item;
                int index2 = this.position;
                fileListAdapter2.toggleSelection(fileHolder2, appItem2, index2);
                return;
        }
    }
}
