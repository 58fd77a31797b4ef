/*
 * Binds a list of MediaFolder objects to rows of the folder layout and loads each cover with
 * Glide. Click and long-click listeners on each row receive this adapter and the row's folder.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import app.media.MediaFolder;
import app.model.MediaItem;
import app.datacenter.DialogClickListener;
import app.ui.gallery.ItemLongClickListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.List;

/**
 * Shows one row per MediaFolder. The row has the folder name, the item count, and a cover
 * taken from the first item.
 */
public class FolderAdapter extends RecyclerView.Adapter {

	public Context context;
	/**
	 * Kept by reference, so row count and content follow this list; a null list shows no rows.
	 */
	public List<MediaFolder> folders;
	public LayoutInflater inflater;
	public Callback listener;


	// 定义回调接口
	public interface Callback {

	}


	@SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		FolderHolder h = (FolderHolder) holder;

		MediaFolder folder = folders.get(position);
		List<MediaItem> items = folder.items;

		h.name.setText(folder.name);

		if (items != null && !items.isEmpty()) {
			// The count is the item list size as text, so a folder with 12 items shows "12".
			h.count.setText("" + items.size());
			// The first item's name is used as a file path for the cover.
			String imagePath = items.get(0).name;
			RequestManager glide = Glide.with(context);
			File file = new File(imagePath);
			RequestBuilder request = glide.asDrawable();
			// 直接设置要加载的文件
			request = request.load(file);
			// DATA caches the original file data on disk rather than the resized result.
			request.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).into(h.cover);
		} else {
			h.count.setText("0");
			// Clearing the Glide target cancels any load still pending for this recycled view, and
			// the null bitmap removes an earlier folder's cover, so an empty folder shows no
			// image.
			Glide.with(context).clear(h.cover);
			h.cover.setImageBitmap(null);
		}

		// Listeners are recreated on each bind so they point at this position's folder, not the
		// one the holder showed before.
		h.itemView.setOnClickListener(new DialogClickListener(this, folder));

		h.itemView.setOnLongClickListener(new ItemLongClickListener(this, folder));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = inflater.inflate(R.layout.photo_folder_item, parent, false);
		return new FolderHolder(view);
	}

	public static class FolderHolder extends RecyclerView.ViewHolder {

		public ImageView cover;
		public TextView name;
		public TextView count;

		public FolderHolder(View view) {
			super(view);
			this.cover = view.findViewById(R.id.photo_folder_item_img);
			this.name = view.findViewById(R.id.photo_folder_item_img_tv_name);
			this.count = view.findViewById(R.id.photo_folder_item_img_tv_size);
		}
	}

	public FolderAdapter(Context context, List<MediaFolder> folders) {
		this.context = context;
		this.folders = folders;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		return folders == null ? 0 : folders.size();
	}

}
