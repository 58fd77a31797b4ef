/*
 * Shows the items list in a ListView inside a SwipeRefreshLayout. A pull-down calls
 * refreshListener.onRefresh and then clears the spinner straight away.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain text list; pulling it down asks refreshListener to reload.
 */
public class ListDialog extends AlertDialog {

    public interface RefreshListener {
        void onRefresh();
    }

    public RefreshListener refreshListener;
    public final List<String> items = new ArrayList<>();
    public final ArrayAdapter<String> adapter;
    public final SwipeRefreshLayout swipeRefresh;

    public ListDialog(Context context) {
        super(context);
        // The adapter is built on items itself, so any code that changes items must call
        // adapter.notifyDataSetChanged() for the rows to follow.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        swipeRefresh = new SwipeRefreshLayout(context);
        swipeRefresh.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        swipeRefresh.setOnRefreshListener(() -> {
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
            // This runs right after onRefresh returns, so a reload that finishes later shows no
            // spinner while it runs.
            swipeRefresh.setRefreshing(false);
        });
        setView(swipeRefresh);
    }
}
