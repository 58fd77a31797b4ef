/*
 * Ties the photo page to swipe-to-refresh and to photo selection through one listener object that
 * holds the page.
 */
package app.datacenter.media;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.PhotoAdapter;

/**
 * Swipe-to-refresh listener for the photo view.
 * Also set (kind 1) as the photo adapter's selection listener, through which the adapter reaches
 * the fragment.
 */
public final class PhotoViewListener implements SwipeRefreshLayout.OnRefreshListener, PhotoAdapter.OnPhotoSelectionListener {

    /**
     * The page that is reloaded. It is set once in the constructor.
     */
    public final PhotoFragment owner;

    @Override
    public void onRefresh() {
        // A swipe always forces a full reload, never a cached redraw.
        owner.reloadMedia(true);
    }

    public PhotoViewListener(PhotoFragment owner, int kind) {
        this.owner = owner;
    }
}
