package adapter;

import android.view.View;

import app.model.AudioItem;

/**
 * Both types do the same thing: toggle the item's selection. type only records which view the
 * listener was attached to.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int type;
    public final FileListAdapter adapter;
    public final FileListAdapter.FileHolder holder;
    public final AudioItem item;
    public final int position;

    public ItemClickListener(FileListAdapter adapter, FileListAdapter.FileHolder fileHolder, AudioItem appItem, int index, int type) {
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
                FileListAdapter fileListAdapter = this.adapter;
                FileListAdapter.FileHolder fileHolder = this.holder;
                AudioItem appItem = this.item;
                int index = this.position;
                fileListAdapter.toggleSelection(fileHolder, appItem, index);
                return;
            default:
                FileListAdapter fileListAdapter2 = this.adapter;
                FileListAdapter.FileHolder fileHolder2 = this.holder;
                AudioItem appItem2 = this.item;
                int index2 = this.position;
                fileListAdapter2.toggleSelection(fileHolder2, appItem2, index2);
                return;
        }
    }
}
