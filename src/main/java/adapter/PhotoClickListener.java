/*
 * Click handler for a photo row, built on each bind with the adapter, holder, item, position and a
 * type. Type 0 always toggles selection. Any other type opens the item when the adapter's
 * selectMode is true and an item listener is set, and toggles selection when selectMode is false.
 */
package adapter;

import android.view.View;

import com.valdavex.lanshare.activity.video.VideoPlayer;

import app.datacenter.media.PhotoFragment;
import app.model.MediaItem;

public final class PhotoClickListener implements View.OnClickListener {
    public final int type;
    public final PhotoAdapter adapter;
    public final PhotoAdapter.PhotoViewHolder holder;
    public final MediaItem item;
    public final int position;

    public PhotoClickListener(PhotoAdapter adapter, PhotoAdapter.PhotoViewHolder photoHolder, MediaItem imageItem, int index, int type) {
        this.type = type;
        this.adapter = adapter;
        this.holder = photoHolder;
        this.item = imageItem;
        this.position = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                adapter.toggleSelection(holder, item, position);
                return;
            default: {
                if (adapter.selectMode) {
                    if (adapter.itemListener != null) {
                        // getAdapterPosition gives the holder's current place in the list, which
                        // can differ from the captured position after moves. It returns
                        // RecyclerView.NO_POSITION while the holder is unbound or waiting for
                        // layout.
                        int adapterPosition = holder.getAdapterPosition();
                        // itemListener must be a PhotoFragment.PhotoClickHandler, or this cast
                        // throws.
                        PhotoFragment.PhotoClickHandler handler = (PhotoFragment.PhotoClickHandler) adapter.itemListener;
                        // Video items play in the video player. Others open the preview at the
                        // index taken from the holder, not the captured position.
                        if (item.video) {
                            VideoPlayer.start(handler.fragment.activity, item);
                        } else {
                            PhotoFragment fragment = handler.fragment;
                            PhotoFragment.openPreview(fragment, fragment.photos, adapterPosition);
                        }
                    }
                } else {
                    adapter.toggleSelection(holder, item, position);
                }

                return;
            }
        }
    }
}
