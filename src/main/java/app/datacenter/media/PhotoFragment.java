/*
 * Browses media folders and their photos, letting the user add photos to the selection held by
 * DataCenterActivity. reloadMedia hands loading to a LoadTask through TaskRunner. showPhotoFolder
 * and showFolders then swap the layout manager and adapter of one RecyclerView between a folder
 * list and a grid, flipping folderShown. The PhotoAdapter reads photos and selectedPhotos back
 * through its host, while select-all goes through the activity's selectItem and selectedItems.
 * While the grid scrolls, a relative date for the first visible photo appears and timeHideTask is
 * rescheduled 500 ms ahead.
 */
package app.datacenter.media;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.preview.ReviewImages;

import adapter.FolderAdapter;
import adapter.PhotoAdapter;
import app.base.BaseFragment;
import app.db.FileSyncDbHelper;
import app.io.AppPreferences;
import app.io.MiscUtils;
import app.io.TaskRunner;
import app.media.MediaFolder;
import app.model.MediaItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Media tab: a list of photo folders, then a 4-column grid of one folder's photos. folderShown
 * is true while a folder's photos are shown and false on the folder list. Back press, the scroll
 * date label and the select-mode checkbox all depend on it.
 */
public class PhotoFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final int INITIAL_INDEX;

    public View rootView;

    public List<MediaFolder> folders;

    /**
     * Set once the date label has faded in, so later scroll events only change its text instead of
     * replaying the fade.
     */
    public boolean timeVisible;

    public TextView sizeText;

    public RecyclerView recyclerView;

    public TextView timeText;

    public SwipeRefreshLayout swipeRefresh;

    public RelativeLayout backLayout;

    public CheckBox selectAllCheck;

    public AppPreferences preferences;

    public CheckBox selectModeCheck;

    /**
     * showFolders scrolls the folder list back to this position when it replaces the grid.
     */
    public int scrollPosition;

    public boolean folderShown;

    /**
     * gridLayoutManager and photoAdapter are created for the first folder shown and reused for
     * every later one.
     */
    public GridLayoutManager gridLayoutManager;

    public PhotoAdapter photoAdapter;

    /**
     * Photos picked in this fragment. onReset empties it, and select-all adds to it and removes
     * from it alongside the activity's list.
     */
    public final List<MediaItem> selectedPhotos;

    /**
     * Holds the same list object as the current folder's items, not a copy.
     */
    public List<MediaItem> photos;

    /**
     * Handler() binds to the looper of the thread that builds the fragment, and the delayed
     * date-label tasks run there.
     */
    public final Handler handler;

    public ImageView backImage;

    public MediaFolder currentFolder;

    public LinearLayout selectLayout;

    /**
     * Kept as one instance so that removeCallbacks can cancel the pending run before a new one is
     * posted.
     */
    public final Runnable timeHideTask;

    public FileSyncDbHelper syncDbHelper;

    public DataCenterActivity activity;

    /**
     * Item listener of the photo grid; the adapter's tap and long-press listeners reach the
     * fragment through it.
     */
    public static class PhotoClickHandler implements PhotoAdapter.OnPhotoItemClickListener {

        public final PhotoFragment fragment;

        public PhotoClickHandler(PhotoFragment fragment) {
            this.fragment = fragment;
        }
    }

    public PhotoFragment() {
        this.selectedPhotos = new LinkedList<>();
        this.handler = new Handler();
        this.timeHideTask = new PhotoUiTask(this, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_child_photo, container, false);
            this.preferences = App.instance.settings;
            this.syncDbHelper = new FileSyncDbHelper(this.getContext());
            this.selectLayout = rootView.findViewById(R.id.photo_select_layout);
            this.backImage = rootView.findViewById(R.id.photo_back_img);
            this.sizeText = rootView.findViewById(R.id.photo_size_img_tv);
            this.recyclerView = rootView.findViewById(R.id.photo_recy);
            this.timeText = rootView.findViewById(R.id.photo_time_tv);
            this.swipeRefresh = rootView.findViewById(R.id.photo_swipe);
            this.backLayout = rootView.findViewById(R.id.photo_back_layout);
            this.selectAllCheck = rootView.findViewById(R.id.photo_check_select_all);
            this.selectModeCheck = rootView.findViewById(R.id.photo_check_select_mode);
            this.backLayout.setOnClickListener(this);
            this.selectAllCheck.setOnClickListener(this);
            this.selectModeCheck.setOnCheckedChangeListener(this);
            this.swipeRefresh.setOnRefreshListener(new PhotoViewListener(this, 0));
            // The checkbox listener is already set, so a changed value fires onCheckedChanged.
            // folderShown is still false at this point, so that call only stores the preference
            // and leaves the not-yet-created photoAdapter alone.
            this.selectModeCheck.setChecked(this.preferences.prefs.getBoolean("media_select_model", false));
            this.reloadMedia(false);
        }
        // A reused view may still be attached to its old container, so it is removed before being
        // returned again.
        final ViewGroup parent = (ViewGroup) this.rootView.getParent();
        if (parent != null) {
            parent.removeView(this.rootView);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing it makes the next onCreateView inflate, find the views and load again.
        this.rootView = null;
    }

    @Override
    public void onReset() {
        if (!this.selectedPhotos.isEmpty() && isAdded()) {
            this.selectedPhotos.clear();
            this.photoAdapter.notifyDataSetChanged();
            // The select-all box is refreshed to the adapter's view of the now empty selection.
            this.selectAllCheck.setChecked(this.photoAdapter.isAllSelected());
        }
    }

    @SuppressLint("SetTextI18n")
    public final void showFolders() {
        // Acts only while a photo folder is shown. Callers that need the list in any other state
        // must set folderShown first.
        if (this.folderShown) {
            // The folder list gets a new linear layout and a new FolderAdapter each time, while
            // the grid's manager and adapter stay cached for the next folder.
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
            final FolderAdapter folderAdapter = new FolderAdapter(this.getContext(), this.folders);
            folderAdapter.listener = new PhotoFolderCallback(this);
            this.recyclerView.setAdapter(folderAdapter);
            this.recyclerView.scrollToPosition(this.scrollPosition);
            // The title is the files string followed by the folder count in parentheses, for
            // example "(5)" for five folders.
            this.sizeText.setText(this.getString(R.string.files) + "(" + this.folders.size() + ")");
            this.backImage.setVisibility(View.GONE);
            this.selectLayout.setVisibility(View.GONE);
            this.folderShown = false;
        }
    }

    @SuppressLint("SetTextI18n")
    public void showPhotoFolder(final MediaFolder folder) {
        this.photos = folder.items;
        this.currentFolder = folder;
        if (this.gridLayoutManager == null) {
            this.gridLayoutManager = new GridLayoutManager(this.getActivity(), 4);
        }
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        if (this.photoAdapter == null) {
            // The adapter's select mode is the inverse of the checkbox, both here and in
            // onCheckedChanged.
            this.photoAdapter = new PhotoAdapter(this, !this.selectModeCheck.isChecked());
        }
        this.recyclerView.setAdapter(this.photoAdapter);
        this.photoAdapter.notifyDataSetChanged();
        // The listener added when a folder was shown before is dropped.
        this.recyclerView.clearOnScrollListeners();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                // Scroll events that arrive after returning to the folder list are ignored.
                if (PhotoFragment.this.folderShown) {
                    final int firstVisibleItemPosition = PhotoFragment.this.gridLayoutManager.findFirstVisibleItemPosition();
                    final List<MediaItem> photoItems = PhotoFragment.this.photoAdapter.host.photos;
                    MediaItem item = null;
                    // The position is -1 when no row is visible, and the list may have changed, so
                    // it is checked against the list bounds before use.
                    if (photoItems != null && !photoItems.isEmpty() && firstVisibleItemPosition >= 0 && firstVisibleItemPosition < photoItems.size()) {
                        item = photoItems.get(firstVisibleItemPosition);
                    }
                    if (item != null) {
                        // Show a relative date label for the first visible photo
                        final long timeInMillis = item.time * 1000L;
                        final Calendar now = Calendar.getInstance();
                        now.setTime(new Date());
                        final Calendar taken = Calendar.getInstance();
                        taken.setTimeInMillis(timeInMillis);
                        String label;
                        // Every relative label requires the same year, so across a year
                        // boundary the date falls to the later checks.
                        if (now.get(Calendar.YEAR) == taken.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == taken.get(Calendar.DAY_OF_YEAR)) {
                            label = App.getResString(R.string.today);
                        } else if (now.get(Calendar.YEAR) == taken.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) > taken.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.DAY_OF_YEAR) - taken.get(Calendar.DAY_OF_YEAR) == 1) {
                            label = App.getResString(R.string.yesterday);
                        } else if (now.get(Calendar.YEAR) == taken.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) > taken.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.DAY_OF_YEAR) - taken.get(Calendar.DAY_OF_YEAR) == 2) {
                            label = App.getResString(R.string.day_before_yesterday);
                        } else if (now.get(Calendar.YEAR) == taken.get(Calendar.YEAR) && now.get(Calendar.WEEK_OF_YEAR) == taken.get(Calendar.WEEK_OF_YEAR)) {
                            label = App.getResString(R.string.this_week);
                        } else if (now.get(Calendar.YEAR) == taken.get(Calendar.YEAR) && now.get(Calendar.MONTH) == taken.get(Calendar.MONTH)) {
                            label = App.getResString(R.string.this_month);
                        } else {
                            // Anything older, or from another year, shows its full date.
                            label = MiscUtils.format(new Date(timeInMillis), "yyyy/MM/dd");
                        }
                        PhotoFragment.this.timeText.setText(label);
                        if (!PhotoFragment.this.timeVisible) {
                            ObjectAnimator.ofFloat(PhotoFragment.this.timeText, "alpha", 0f, 1f).setDuration(300).start();
                            PhotoFragment.this.timeVisible = true;
                        }
                        // Each scroll state change pushes the hide task back, so it runs 500 ms
                        // after the last change.
                        PhotoFragment.this.handler.removeCallbacks(PhotoFragment.this.timeHideTask);
                        PhotoFragment.this.handler.postDelayed(PhotoFragment.this.timeHideTask, 500);
                    }
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            }
        });
        // The adapter is reused, so its listeners are set again on each show, replacing those from
        // the previous folder.
        this.photoAdapter.selectionListener = new PhotoViewListener(this, 1);
        this.photoAdapter.itemListener = new PhotoClickHandler(this);
        // The select-all box starts out showing whether every photo of this folder is already
        // selected.
        this.selectAllCheck.setChecked(this.photoAdapter.isAllSelected());
        this.sizeText.setText(folder.name + "(" + folder.items.size() + ")");
        // Set only after the grid is ready; the scroll listener, the checkbox handler and back
        // presses all check it.
        this.folderShown = true;
        this.backImage.setVisibility(View.VISIBLE);
        this.selectLayout.setVisibility(View.VISIBLE);
    }

    public static void openPreview(PhotoFragment fragment, List<MediaItem> list, int position) {
        // A null or empty list opens no preview.
        if (list == null || list.isEmpty()) {
            return;
        }
        // The shared list of selected photos goes to the preview together with the tapped
        // position.
        ReviewImages.start(fragment.getActivity(), list, fragment.photoAdapter.host.selectedPhotos, 0, position);
    }

    public final void reloadMedia(final boolean force) {
        final TextView sizeText = this.sizeText;
        // Until onCreateView has found the views, sizeText is null and the reload is skipped, for
        // example when a 1210 message arrives early.
        if (sizeText == null) {
            return;
        }
        sizeText.setText(R.string.loading);
        this.swipeRefresh.setRefreshing(true);
        TaskRunner.execute(new LoadTask(this, force), false);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        // Select mode reaches the adapter only while a folder is shown; otherwise the change is
        // only stored.
        if (compoundButton.getId() == R.id.photo_check_select_mode && this.folderShown) {
            this.photoAdapter.selectMode = !checked;
        }
        // Stored so that onCreateView restores the choice next time.
        if (compoundButton.getId() == R.id.photo_check_select_mode) {
            this.preferences.prefs.edit().putBoolean("media_select_model", checked).apply();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.photo_back_layout:
                this.showFolders();
                break;
            case R.id.photo_check_select_all: {
                // The box has already toggled when the click arrives, so checked means the user
                // asked to select all.
                if (((CheckBox) view).isChecked()) {
                    // Select every photo of the folder the activity accepts
                    final PhotoAdapter photoAdapter = this.photoAdapter;
                    final List<MediaItem> photos = this.photos;
                    if (photos != null) {
                        final Iterator<MediaItem> iterator = photos.iterator();
                        while (iterator.hasNext()) {
                            final MediaItem photo = iterator.next();
                            // Each folder photo is matched by equals in the host's list, and the
                            // matched element is the one stored. It is added only if it is not yet
                            // selected and the activity's selectItem accepts it, so refused photos
                            // stay unselected.
                            for (MediaItem candidate : photoAdapter.host.photos) {
                                if (photo.equals(candidate)) {
                                    if (!photoAdapter.host.selectedPhotos.contains(candidate) && photoAdapter.host.activity.selectItem(candidate)) {
                                        photoAdapter.host.selectedPhotos.add(candidate);
                                    }
                                    break;
                                }
                            }
                        }
                        photoAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                final PhotoAdapter photoAdapter = this.photoAdapter;
                final PhotoFragment host = photoAdapter.host;
                final List<MediaItem> photos = host.photos;
                // Unchecking with nothing selected does nothing. Otherwise this folder's photos
                // leave both the fragment's and the activity's lists, the activity's count is
                // refreshed, and every row of the folder is redrawn.
                if (photos != null && !host.selectedPhotos.isEmpty()) {
                    photoAdapter.host.selectedPhotos.removeAll(photos);
                    final DataCenterActivity activity = photoAdapter.host.activity;
                    activity.selectedItems.removeAll(photos);
                    activity.updateSelectedCount(activity.selectedItems.size());
                    photoAdapter.notifyItemRangeChanged(0, photos.size());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAttach(final Context context) {
        // The cast requires the host to be a DataCenterActivity.
        this.activity = (DataCenterActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void handleMessage(final Message message) {
        // A message with code 1210 triggers a non-forced reload.
        if (message.what == 1210) {
            this.reloadMedia(false);
        }
    }

    @Override
    public boolean consumesBackPress() {
        // While a folder grid is shown, back returns to the folder list and reports the press as
        // consumed; on the folder list the press is passed on.
        if (this.folderShown) {
            this.showFolders();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyPressed(final int keyCode, final KeyEvent keyEvent) {
        switch (keyCode) {
            default: {
                return false;
            }
            case KeyEvent.KEYCODE_REFRESH:
            case KeyEvent.KEYCODE_AVR_INPUT: {
                // The reload is forced, and the key is still reported to the caller as unhandled.
                this.reloadMedia(true);
                return false;
            }
        }
    }

    static {
        INITIAL_INDEX = 0;
    }
}
