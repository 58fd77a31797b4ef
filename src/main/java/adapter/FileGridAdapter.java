/*
 * Binds GridFragment's entries to grid rows, showing a shortened path, an icon or thumbnail chosen
 * by item type, and size or name text. Selection is kept in two places on the host:
 * host.selectedEntries, and the list and count held by host.activity. Clicks on a row or its
 * select box go through FileClickListener to toggleSelection, which updates both places and
 * redraws the row. Each bind reapplies the selection state through isSelected.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import app.io.AppUtils;
import app.io.FileUtils;
import app.model.FileItem;
import app.model.MediaItem;
import app.model.ApkItem;
import app.datacenter.media.GridFragment;
import app.listener.LongClickListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class FileGridAdapter extends RecyclerView.Adapter {

	public final GridFragment host;
	public final LayoutInflater inflater;
	public final Context context;
	public Callback listener;

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		EntryHolder h = (EntryHolder) holder;
		FileItem entry = host.entries.get(position);

		h.name.setText(AppUtils.ellipsize(entry.path, 30));

		int itemType = entry.getItemType();

		// Each branch casts by getItemType: 4 must be an ApkItem, 1 or 2 a MediaItem. A mismatched
		// subclass throws ClassCastException here.
		if (itemType == 4) {
			ApkItem apkItem = (ApkItem) entry;
			// The APK icon comes from the item's payload, and Glide's RESOURCE disk cache keeps
			// the decoded result.
			RequestBuilder request = Glide.with(context).load(apkItem.payload).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE));
			request.into(h.image);

			h.info.setText(FileUtils.formatSize(entry.size));
		} else if (itemType == 3) {
			h.image.setImageResource(R.drawable.ic_music);

			h.info.setText(FileUtils.formatSize(entry.size));
		} else if (itemType == 1 || itemType == 2) {

			// For types 1 and 2, the MediaItem's name is what the request loads into the image.
			MediaItem mediaEntry = (MediaItem) entry;
			RequestBuilder request = Glide.with(context).load(mediaEntry.name).centerCrop().placeholder(R.drawable.ic_null);
			request.into(h.image);

			h.info.setText(FileUtils.formatSize(entry.size));
		} else {
			// 6 为文件夹
			int defaultIconRes = itemType == 6 ? R.drawable.ic_folder : R.drawable.ic_file_file;
			RequestBuilder request = Glide.with(context).load(defaultIconRes).centerCrop().placeholder(R.drawable.ic_null);
			request.into(h.image);

			// Folders show just their name; other files put the formatted size and a space before
			// the name.
			if (itemType == 6) {
				h.info.setText(entry.name);
			} else {
				h.info.setText(FileUtils.formatSize(entry.size) + " " + entry.name);
			}
		}

		// Holders are recycled, so the check icon and alpha must be set on every bind, or a row
		// would keep the previous entry's look.
		boolean isSelected = isSelected(entry);
		setSelectedState(h, isSelected);

		// New listeners are made on each bind so they carry this row's current entry and position.
		// The whole row uses type 0 and the select box uses type 1.
		h.itemView.setOnClickListener(new FileClickListener(this, h, entry, position, 0));
		h.itemView.setOnLongClickListener(new LongClickListener(this, position));
		h.selectLayout.setOnClickListener(new FileClickListener(this, h, entry, position, 1));
	}

	public static class EntryHolder extends RecyclerView.ViewHolder {
		public LinearLayout layout;
		public LinearLayout selectLayout;
		public ImageView selectIcon;
		public ImageView image;
		public TextView name;
		public TextView info;

		public EntryHolder(View view) {
			super(view);
			this.name = view.findViewById(R.id.file_item_name);
			this.image = view.findViewById(R.id.file_item_img);
			this.layout = view.findViewById(R.id.file_item_layout);
			this.info = view.findViewById(R.id.file_item_info);
			this.selectLayout = view.findViewById(R.id.file_item_select_layout);
			this.selectIcon = view.findViewById(R.id.file_item_select);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = inflater.inflate(R.layout.file_list_item, parent, false);
		return new EntryHolder(view);
	}

	@Override
	public int getItemCount() {
		// A null entries list counts as empty.
		return host.entries == null ? 0 : host.entries.size();
	}

	public FileGridAdapter(GridFragment host) {
		this.context = host.getContext();
		this.host = host;
		// The context is read from host once, here, and reused for inflating rows and for every
		// Glide load.
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Selected rows get the check icon and their layout dimmed to 30% opacity; unselected rows are
	 * fully opaque.
	 */
	public final void setSelectedState(EntryHolder holder, boolean isSelect) {
		if (isSelect) {
			holder.selectIcon.setImageResource(R.drawable.ic_select);
			holder.layout.setAlpha(0.3f);  // 淡灰色遮罩
		} else {
			holder.selectIcon.setImageResource(R.drawable.ic_image_un_select);
			holder.layout.setAlpha(1.0f);
		}
	}

	/**
	 * 切换选中状态（你可以在外部调用）
	 */
	public final void toggleSelection(EntryHolder holder, FileItem entry, int position) {
		// Deselecting removes the entry from the activity's list and refreshes its count, then
		// drops the first selectedEntries element with the same name. This match is by name,
		// whereas isSelected compares with equals.
		if (isSelected(entry)) {
			host.activity.selectedItems.remove(entry);
			host.activity.updateSelectedCount(host.activity.selectedItems.size());

			if (!host.selectedEntries.isEmpty()) {
				for (int i = 0; i < host.selectedEntries.size(); i++) {
					FileItem selected = host.selectedEntries.get(i);
					if (entry.name.equals(selected.name)) {
						host.selectedEntries.remove(i);
						// Only one matching element is removed; later elements with the same name
						// stay.
						break;
					}
				}
			}
			setSelectedState(holder, false);
		} else {
			// Selecting adds only to selectedEntries. A refused selectItem leaves the row as it
			// was.
			if (host.activity.selectItem(entry)) {
				host.selectedEntries.add(entry);
				setSelectedState(holder, true);
			}
		}
	}

	/**
	 * 根据实际数据源判断是否选中
	 */
	public final boolean isSelected(FileItem entry) {
		// Scans linearly with equals; a null or empty list means nothing is selected.
		if (host.selectedEntries != null && !host.selectedEntries.isEmpty()) {
			for (int i = 0; i < host.selectedEntries.size(); i++) {
				FileItem selected = host.selectedEntries.get(i);
				if (entry.equals(selected))
					return true;
			}
		}
		return false;
	}

	// 定义回调接口
	public interface Callback {

	}


}
