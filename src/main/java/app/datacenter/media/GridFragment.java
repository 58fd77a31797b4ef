/*
 * A grid page that keeps its entries and the user's picks, and on reset drops the picks and
 * redraws the grid.
 */
package app.datacenter.media;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import adapter.FileGridAdapter;
import app.model.FileItem;

/**
 * A page showing entries through a FileGridAdapter; the picks live in selectedEntries and in the
 * activity's selection.
 */
public class GridFragment extends MediaFileFragment {

    public List<FileItem> entries = new ArrayList<>();
    public final List<FileItem> selectedEntries = new LinkedList<>();
    public FileGridAdapter adapter;

    @Override
    public void onReset() {
        // Does nothing when there are no picks, and skips the redraw while the fragment is not
        // added to an activity.
        if (!selectedEntries.isEmpty() && isAdded()) {
            selectedEntries.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
