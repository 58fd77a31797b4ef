/*
 * Drives file search from a tab and shows the results in a list. open() stops any previous
 * searcher and starts a new MediaSearcher in a background task. When that task finishes, it queues
 * showResults, which ignores every run but the latest and then refreshes the list. The fields
 * searcher, searching and entries outlive the view and decide the status text whenever the view is
 * built again.
 */
package app.datacenter.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.base.view.MLinearLayoutManager;

import java.io.File;

import adapter.FileGridAdapter;
import app.datacenter.PayloadTask;
import app.datacenter.TaskRunnable;
import app.config.AppConfig;
import app.io.DocumentPermissions;
import app.io.FileUtils;
import app.io.TaskRunner;

/**
 * Search tab. open() runs a search in the background and shows what it found; a newer search
 * stops and replaces an older one.
 */
public class SearchFragment extends MediaListFragment {

    public View rootView;
    public TextView statusText;
    public RecyclerView recyclerView;
    /**
     * The latest run. Runs that are still finishing are compared with it in showResults.
     */
    public MediaSearcher searcher;
    /**
     * True from open() until the latest run's results are shown.
     */
    public boolean searching;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only when none exists. onDestroyView clears it, so the next call
        // builds a fresh one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            statusText = rootView.findViewById(R.id.search_status);
            recyclerView = rootView.findViewById(R.id.search_recy);
            recyclerView.setLayoutManager(new MLinearLayoutManager(getContext()));
            adapter = new FileGridAdapter(this);
            recyclerView.setAdapter(adapter);
            // Finds the file types chosen in the settings under the storage root.
            rootView.findViewById(R.id.search_by_type).setOnClickListener(v -> open(false, new File(DocumentPermissions.ROOT_PATH), ""));
            // Restores the status from state kept outside the view: searching, never searched, or
            // the count of the last results.
            if (searching) {
                statusText.setText(R.string.searching);
            } else if (searcher == null) {
                statusText.setText(R.string.search_hint);
            } else {
                statusText.setText(getString(R.string.search_results, entries.size()));
            }
        }
        // A reused view may still sit in its old parent, and Android refuses to add a view that
        // already has one.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /**
     * Searches dir. With byName, every file and folder below dir whose name contains keyword is
     * found; otherwise PayloadTask scans dir for the file types chosen in the settings.
     */
    public void open(boolean byName, File dir, String keyword) {
        if (searcher != null) {
            // The old run may still finish and report later. showResults then drops its results.
            searcher.keepSearching = false;
        }
        MediaSearcher run = new MediaSearcher(keyword == null ? "" : keyword);
        if (!byName) {
            // No types chosen yet keeps nothing.
            run.types = AppConfig.fileTypes != null ? AppConfig.fileTypes : new boolean[0];
        }
        searcher = run;
        searching = true;
        // statusText is null if open() runs before the view exists. The view then shows the state
        // when it is built.
        if (statusText != null) {
            statusText.setText(R.string.searching);
        }
        // The whole search runs inside this task, and showResults is queued only after it returns,
        // so the results are complete when shown.
        TaskRunner.execute(() -> {
            if (byName) {
                FileUtils.search(dir, run);
            } else {
                new PayloadTask(run, dir).run();
            }
            TaskRunner.execute(() -> showResults(run), true);
        }, false);
    }

    public void showResults(MediaSearcher run) {
        // Results of a search that a newer one replaced are dropped.
        if (run != searcher) {
            return;
        }
        searching = false;
        // entries now shares the run's list object rather than copying it.
        entries = run.results;
        if (statusText != null) {
            statusText.setText(getString(R.string.search_results, entries.size()));
        }
        // adapter is null until the view is first built. Before that, only the fields and status
        // are updated.
        if (adapter != null) {
            new TaskRunnable(new FragmentHolder(this)).run();
        }
    }
}
