package app.datacenter.media;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.PhotoAdapter;

/**
 * Swipe-to-refresh listener for the photo view.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, PhotoAdapter.OnPhotoSelectionListener {

    public final PhotoFragment owner;

    @Override
    public void onRefresh() {
        // A swipe always forces a full reload, never a cached redraw.
        owner.reloadMedia(true);
    }

    public RefreshListener(PhotoFragment owner, int kind) {
        this.owner = owner;
    }
}
