package listener;

import android.view.View;

import com.valdavex.lanshare.activity.DataCenterActivity;

import java.util.List;

import adapter.ChatAdapter;
import adapter.FileAdapter;
import app.datacenter.media.FileListFragment;
import app.model.FileItem;
import app.model.Item;
import holder.TextViewHolder;

/**
 * Select box of a row. On a chat row it flips the message's selected flag; on a file row it
 * toggles the entry in the fragment's selectedEntries and in the activity's selection.
 */
public final class CheckClickListener implements View.OnClickListener {
    public final int kind;
    public final Object adapter;
    public final Object holder;
    public final Object item;
    public final int position;

    public CheckClickListener(ChatAdapter adapter, Item item, TextViewHolder holder, int position) {
        this.kind = 0;
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
        this.position = position;
    }

    public CheckClickListener(FileAdapter adapter, FileAdapter.FileViewHolder holder, FileItem item, int position) {
        this.kind = 1;
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0) {
            Item message = (Item) item;
            message.selected = !message.selected;
            ((TextViewHolder) holder).checkBox.setChecked(message.selected);
            return;
        }
        FileAdapter fileAdapter = (FileAdapter) adapter;
        FileAdapter.FileViewHolder fileHolder = (FileAdapter.FileViewHolder) holder;
        FileItem entry = (FileItem) item;
        FileListFragment host = fileAdapter.host;
        DataCenterActivity activity = host.activity;
        if (fileAdapter.containsItem(entry)) {
            activity.selectedItems.remove(entry);
            activity.updateSelectedCount(activity.selectedItems.size());
            // selectedEntries is matched by name, as the other file lists do.
            List<FileItem> selected = host.selectedEntries;
            for (int i = 0; i < selected.size(); i++) {
                if (entry.name.equals(selected.get(i).name)) {
                    selected.remove(i);
                    break;
                }
            }
            fileAdapter.setItemSelected(fileHolder, false);
        } else if (activity.selectItem(entry)) {
            host.selectedEntries.add(entry);
            fileAdapter.setItemSelected(fileHolder, true);
        }
    }
}
