/*
 * Shows a photo fragment's media items as thumbnails with selection state. Selection is held in
 * two places: the host activity's selectedItems, which the activity can refuse to add to, and the
 * fragment's selectedPhotos, which decides how each row is drawn. toggleSelection updates both and
 * then syncs the fragment's select-all checkbox. Rows are matched against selectedPhotos by name,
 * while isAllSelected uses MediaItem equality.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;

import app.datacenter.media.PhotoFragment;
import app.datacenter.media.PhotoViewListener;
import app.model.MediaItem;

import java.util.HashSet;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter {

    public PhotoAdapter(PhotoFragment fragment, boolean selectMode) {
        this.host = fragment;
        this.selectMode = selectMode;
        this.context = fragment.getContext();
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Selected rows get the select icon and mask alpha 0.5, and unselected rows get the unselect
     * icon and alpha 0.2, so the mask is never fully hidden.
     */
    public final void updateSelectionState(PhotoAdapter.PhotoViewHolder holder, boolean selected) {
        ImageView maskView;
        float alpha;
        if (selected) {
            holder.selectIcon.setImageResource(com.valdavex.lanshare.R.drawable.ic_image_select);
            maskView = holder.maskView;
            alpha = 0.5F;
        } else {
            holder.selectIcon.setImageResource(com.valdavex.lanshare.R.drawable.ic_image_un_select);
            maskView = holder.maskView;
            alpha = 0.2F;
        }

        maskView.setAlpha(alpha);
    }

    @Override
    public int getItemCount() {
        List<MediaItem> photos = this.host.photos;
        // A null photos list gives 0 rows.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PhotoAdapter.PhotoViewHolder holder = (PhotoAdapter.PhotoViewHolder) viewHolder;
        MediaItem item = this.host.photos.get(position);
        // Loads the image from name, cropped to fill the view, with ic_null shown until the image
        // arrives.
        com.bumptech.glide.Glide.with(this.context)
                .load(item.name)
                .centerCrop()
                .placeholder(com.valdavex.lanshare.R.drawable.ic_null)
                .into(holder.thumbView);
        this.updateSelectionState(holder, this.isItemSelected(item));
        // Video items show the time layout with duration. Other items hide it and show the
        // gif icon only when hidden is set.
        if (item.video) {
            holder.timeLayout.setVisibility(View.VISIBLE);
            holder.timeView.setText(item.duration);
            holder.gifIcon.setVisibility(View.GONE);
        } else {
            holder.timeLayout.setVisibility(View.GONE);
            ImageView gifIcon = holder.gifIcon;
            int gifVisibility;
            if (!item.hidden) {
                gifVisibility = View.GONE;
            } else {
                gifVisibility = View.VISIBLE;
            }

            gifIcon.setVisibility(gifVisibility);
        }

        // The select icon always toggles selection (type 0). A tap elsewhere on the row uses type
        // 1, whose effect depends on selectMode.
        holder.selectIcon.setOnClickListener(
                new PhotoClickListener(this, holder, item, position, 0));
        holder.itemView.setOnClickListener(new PhotoClickListener(this, holder, item, position, 1));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, item));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(com.valdavex.lanshare.R.layout.photo_list_item, parent, false);
        return new PhotoAdapter.PhotoViewHolder(view);
    }

    /**
     * Deselecting removes the item from the activity and updates its count, then drops the first
     * selectedPhotos entry with the same name. Selecting goes ahead only when activity.selectItem
     * returns true; a refused item leaves both lists and the view unchanged.
     */
    public final void toggleSelection(PhotoViewHolder photoHolder, MediaItem item, int index) {
        PhotoFragment host = this.host;
        if (this.isItemSelected(item)) {
            DataCenterActivity dataCenterActivity = host.activity;
            dataCenterActivity.selectedItems.remove(item);
            dataCenterActivity.updateSelectedCount(dataCenterActivity.selectedItems.size());
            List<MediaItem> selectedPhotos = host.selectedPhotos;
            if (!selectedPhotos.isEmpty()) {
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    if (item.name.equals(selectedPhotos.get(i).name)) {
                        selectedPhotos.remove(i);
                        break;
                    }
                }
            }
            // Syncing the select-all checkbox requires selectionListener to be a PhotoViewListener.
            if (this.selectionListener != null) {
                PhotoFragment fragment = ((PhotoViewListener) this.selectionListener).owner;
                fragment.selectAllCheck.setChecked(fragment.photoAdapter.isAllSelected());
            }
            this.updateSelectionState(photoHolder, false);
        } else if (host.activity.selectItem(item)) {
            // Added only after the activity has accepted the item.
            host.selectedPhotos.add(item);
            if (this.selectionListener != null) {
                PhotoFragment fragment = ((PhotoViewListener) this.selectionListener).owner;
                fragment.selectAllCheck.setChecked(fragment.photoAdapter.isAllSelected());
            }
            this.updateSelectionState(photoHolder, true);
        }
    }

    public final boolean isItemSelected(MediaItem item) {
        // Matches by name, so two items with the same name count as one. selectedPhotos must not
        // be null.
        List<MediaItem> selectedPhotos = this.host.selectedPhotos;
        if (!selectedPhotos.isEmpty()) {
            for (MediaItem selectedItem : selectedPhotos) {
                if (item.name.equals(selectedItem.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final PhotoFragment host;
    public PhotoAdapter.OnPhotoItemClickListener itemListener;
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * When true, a tap on the row opens the item; when false, the tap toggles selection, as
     * PhotoClickListener handles it.
     */
    public boolean selectMode;
    public PhotoAdapter.OnPhotoSelectionListener selectionListener;

    /**
     * Relies on MediaItem equals/hashCode, not names. An empty photo list counts as all selected.
     */
    public boolean isAllSelected() {
        return new HashSet<>(this.host.selectedPhotos).containsAll(this.host.photos);
    }

    public interface OnPhotoItemClickListener {
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView gifIcon;
        public TextView timeView;
        public ImageView maskView;
        public RelativeLayout timeLayout;
        public ImageView selectIcon;
        public ImageView thumbView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.photo_item_img);
            selectIcon = itemView.findViewById(R.id.photo_item_select);
            maskView = itemView.findViewById(R.id.photo_item_masking);
            gifIcon = itemView.findViewById(R.id.photo_item_gif);
            timeLayout = itemView.findViewById(R.id.photo_item_time_layout);
            timeView = itemView.findViewById(R.id.photo_item_time);
        }
    }

    public interface OnPhotoSelectionListener {
    }
}
