/*
 * Lists the music fragment's tracks in a RecyclerView and lets the user select rows for sending.
 * onCreateViewHolder inflates a TrackHolder, and onBindViewHolder fills it from fragment.tracks.
 * Each bind also attaches fresh click listeners that carry the bound item and position. Selection
 * state is shared with the fragment and its activity. toggleSelection changes
 * fragment.selectedTracks and activity.selectedItems together, and isSelected reads selectedTracks
 * back when a row is bound or tapped.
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

import app.dialog.ClickAction;
import app.io.AppUtils;
import app.io.FileUtils;
import app.model.AudioItem;
import app.datacenter.media.MusicFragment;
import app.listener.LongClickListener;

import java.text.SimpleDateFormat;

/**
 * Adapter over fragment.tracks. Selection lives in fragment.selectedTracks and the activity's
 * selectedItems, not in the holders, so each bind redraws a recycled row from those lists.
 */
public class MusicListAdapter extends RecyclerView.Adapter {

	/**
	 * The fragment owns the track list and the selection lists. The adapter keeps no copy of
	 * either, so it always draws from the fragment's current lists.
	 */
	public final MusicFragment fragment;
	public final LayoutInflater inflater;
	/**
	 * The Callback interface declares no methods, so this field carries nothing the adapter calls.
	 */
	public Callback listener;
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only TrackHolder is ever created by onCreateViewHolder, so this cast always holds.
		TrackHolder h = (TrackHolder) holder;
		AudioItem entry = fragment.tracks.get(position);

		// The label shows the item's path shortened by AppUtils.ellipsize to a length of 30, not
		// the item's name.
		h.name.setText(AppUtils.ellipsize(entry.path, 30));
		// dateFormat is one shared static SimpleDateFormat, which is not thread-safe, so it is
		// only used from binding.
		h.info.setText(dateFormat.format(entry.modified) + " " + FileUtils.formatSize(entry.size));
		// The select area is made visible on every bind, so no row is left with it hidden.
		h.selectLayout.setVisibility(View.VISIBLE);

		// Every row gets the same music icon, with no per-track artwork.
		h.image.setImageResource(R.drawable.ic_music);

		// The check against the selection list runs on each bind, so a holder reused for another
		// track shows that track's own state.
		boolean isSelected = isSelected(entry);
		setSelectedState(h, isSelected);

		// The position is fixed at bind time. It stays right only while rows are rebound after
		// list changes.
		h.itemView.setOnClickListener(new ItemClickListener(this, h, entry, position, 0));
		// The long-click listener receives only the position, not the item.
		h.itemView.setOnLongClickListener(new LongClickListener(this, position));
		// The whole row and the select area get the same listener type, and only the last argument
		// differs between them. The image gets its own ClickAction.
		h.selectLayout.setOnClickListener(new ItemClickListener(this, h, entry, position, 1));
		h.image.setOnClickListener(new ClickAction(this, position));
	}

	/**
	 * Caches the row's views once per holder, so binds do not repeat the findViewById lookups.
	 */
	public static class TrackHolder extends RecyclerView.ViewHolder {
		public LinearLayout layout;
		public LinearLayout selectLayout;
		public ImageView selectIcon;
		public ImageView image;
		public TextView name;
		public TextView info;

		public TrackHolder(View view) {
			super(view);
			this.name = view.findViewById(R.id.file_item_name);
			this.image = view.findViewById(R.id.file_item_img);
			// layout is the view whose alpha setSelectedState changes. selectIcon shows the check
			// mark.
			this.layout = view.findViewById(R.id.file_item_layout);
			this.info = view.findViewById(R.id.file_item_info);
			this.selectLayout = view.findViewById(R.id.file_item_select_layout);
			this.selectIcon = view.findViewById(R.id.file_item_select);
		}
	}

	/**
	 * Passing false as attachToRoot leaves attaching the row to the RecyclerView, while the parent
	 * still supplies layout params.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = inflater.inflate(R.layout.file_list_item, parent, false);
		return new TrackHolder(view);
	}

	@Override
	public int getItemCount() {
		// tracks may be null. Reporting 0 rows keeps onBindViewHolder from being called on it.
		return fragment.tracks == null ? 0 : fragment.tracks.size();
	}

	/**
	 * The inflater is built from the fragment's context at construction, so the adapter needs a
	 * fragment that already has a context.
	 */
	public MusicListAdapter(MusicFragment fragment) {
		Context context = fragment.getContext();
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Both branches set the icon and the alpha. A recycled holder would otherwise keep the
	 * previous row's look.
	 */
	public final void setSelectedState(TrackHolder holder, boolean isSelect) {
		if (isSelect) {
			holder.selectIcon.setImageResource(R.drawable.ic_select);
			// An alpha of 0.3 dims a selected row to 30% opacity. An unselected row goes back to
			// full opacity at 1.0.
			holder.layout.setAlpha(0.3f);  // 淡灰色遮罩
		} else {
			holder.selectIcon.setImageResource(R.drawable.ic_image_un_select);
			holder.layout.setAlpha(1.0f);
		}
	}

	/**
	 * 切换选中状态（你可以在外部调用）
	 */
	public final void toggleSelection(TrackHolder holder, AudioItem track, int position) {
		// Deselecting removes the item from activity.selectedItems by the item itself, but from
		// selectedTracks by the first entry with an equal name. With duplicate names, that first
		// match is the one removed.
		if (isSelected(track)) {
			// The item is taken out of the activity's list first, and then the activity's counter
			// is refreshed with the new size.
			fragment.activity.selectedItems.remove(track);
			fragment.activity.updateSelectedCount(fragment.activity.selectedItems.size());

			// The loop stops at the first name match, so at most one entry leaves selectedTracks
			// per call.
			if (!fragment.selectedTracks.isEmpty()) {
				for (int i = 0; i < fragment.selectedTracks.size(); i++) {
					AudioItem selected = fragment.selectedTracks.get(i);
					if (track.name.equals(selected.name)) {
						fragment.selectedTracks.remove(i);
						break;
					}
				}
			}
			// The row is redrawn at once, without notifying the adapter, because only this holder
			// changes.
			setSelectedState(holder, false);
		} else {
			// Selecting adds only to selectedTracks. If selectItem refuses, the row is left
			// unchanged.
			if (fragment.activity.selectItem(track)) {
				fragment.selectedTracks.add(track);
				setSelectedState(holder, true);
			}
		}
	}

	/**
	 * 根据实际数据源判断是否选中
	 */
	public final boolean isSelected(AudioItem track) {
		// A null or empty list means nothing is selected. Otherwise this is a linear equals scan
		// on every bind.
		if (fragment.selectedTracks != null && !fragment.selectedTracks.isEmpty()) {
			// Indexed loop over selectedTracks. Equality depends on AudioItem.equals, which is not
			// the name match used for removal.
			for (int i = 0; i < fragment.selectedTracks.size(); i++) {
				AudioItem selected = fragment.selectedTracks.get(i);
				if (track.equals(selected))
					return true;
			}
		}
		return false;
	}


	// 定义回调接口
	public interface Callback {

	}


}
