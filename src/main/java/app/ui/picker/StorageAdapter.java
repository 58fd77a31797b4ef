/*
 * Binds the items list of DirectoryEntry values to the platform two-line list row, with text1 for
 * the name and text2 for the path. getItemCount reads the list size each time, and changes to
 * items show only after the adapter is notified, as with any RecyclerView adapter.
 */
package app.ui.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.storage.DirectoryEntry;
import app.ui.gallery.ItemClickListener;

/**
 * Rows of the storage picker: one per volume, showing its name and root path. A tap is handled by
 * ItemClickListener, which reports back through the dialog held in listener.
 */
public class StorageAdapter extends RecyclerView.Adapter<StorageAdapter.EntryHolder> {

    /**
     * The dialog that owns this adapter.
     */
    public interface StorageAdapterListener {
    }

    /**
     * Starts empty, so the list shows no rows until entries are added.
     */
    public List<DirectoryEntry> items = new ArrayList<>();
    public StorageAdapterListener listener;

    public static class EntryHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView pathText;

        public EntryHolder(View view) {
            super(view);
            nameText = view.findViewById(android.R.id.text1);
            pathText = view.findViewById(android.R.id.text2);
        }
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new EntryHolder(view);
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, int position) {
        DirectoryEntry entry = items.get(position);
        holder.nameText.setText(entry.name);
        holder.pathText.setText(entry.path);
        // A new listener is attached on every bind, so it carries the entry and position of the
        // row's current data, not those of a recycled row.
        holder.itemView.setOnClickListener(new ItemClickListener(this, entry, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
