/*
 * Builds a dialog with a RecyclerView and a hidden empty-state text, then in onCreate hands the
 * items list to a PayloadTask, which fills the list through ItemAdapter.setData. ItemAdapter keeps
 * its own copy of the data, so changing items after the task has run does not change the rows.
 * Each row shows a FileItem's path, or String.valueOf for any other object, and tapping a row only
 * calls dismiss().
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import java.util.ArrayList;
import java.util.List;

import app.datacenter.PayloadTask;
import app.io.TaskRunner;
import app.model.FileItem;

/**
 * Shows a list of items (FileItems by their display name), or emptyView when there are none. A
 * tap closes the dialog.
 */
public class ItemSelectDialog extends AlertDialog {

    public interface ItemSelectCallback {
    }

    public ItemSelectCallback callback;
    /**
     * This is the list handed to PayloadTask in onCreate; because it is a raw List, its elements
     * can be FileItems or any other objects.
     */
    public List items = new ArrayList();
    public final ItemAdapter adapter = new ItemAdapter();
    public final RecyclerView itemList;
    public final TextView emptyView;

    public ItemSelectDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        itemList = new RecyclerView(context);
        itemList.setLayoutManager(new LinearLayoutManager(context));
        itemList.setAdapter(adapter);
        content.addView(itemList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyView = new TextView(context);
        emptyView.setText(R.string.no_items);
        emptyView.setGravity(Gravity.CENTER);
        // The empty-state text starts hidden, and nothing in this class makes it visible.
        emptyView.setVisibility(View.GONE);
        content.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskRunner.execute(new PayloadTask(this, items), true);
    }

    /**
     * ItemAdapter is an inner class, so its row listener can call the enclosing dialog's
     * dismiss().
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {
        public final List data = new ArrayList();

        /**
         * Clears data and copies list into it, then redraws all rows; an empty list leaves zero
         * rows.
         */
        public void setData(List list) {
            data.clear();
            data.addAll(list);
            notifyDataSetChanged();
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            public final TextView text;

            public ItemHolder(View view) {
                super(view);
                text = view.findViewById(android.R.id.text1);
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            Object item = data.get(position);
            // String.valueOf turns a null element into the text null instead of failing.
            holder.text.setText(item instanceof FileItem ? ((FileItem) item).path : String.valueOf(item));
            // Every row gets the same listener, so which row was tapped makes no difference.
            holder.itemView.setOnClickListener(v -> dismiss());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
