/*
 * Shows a file list fragment's entries as RecyclerView rows and draws each row according to the
 * fragment's selection. Both lists belong to the host fragment: entries drives the count and
 * binding, and selectedEntries decides through containsItem whether a row is drawn as selected.
 * Clicks, long clicks and the select area each get a listener built with the row's position. Those
 * listeners change the selection, and setItemSelected redraws it.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import app.datacenter.media.FileListFragment;
import app.dialog.ClickAction;
import app.io.AppUtils;
import app.io.FileUtils;
import app.model.FileItem;

import listener.CheckClickListener;
import listener.FileLongClickListener;

import java.text.SimpleDateFormat;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter {

    public FileAdapter(FileListFragment fragment) {
        this.context = fragment.getContext();
        this.host = fragment;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FileAdapter.FileViewHolder holder = (FileAdapter.FileViewHolder) viewHolder;
        FileItem item = this.host.entries.get(position);
        holder.nameView.setText(AppUtils.ellipsize(item.path, 30));
        TextView infoView = holder.infoView;
        LinearLayout selectLayout;
        int visibility;
        // Position 0 gets no info text and no select area; every later row shows its modified time
        // and size.
        if (position == 0) {
            infoView.setText("");
            selectLayout = holder.selectLayout;
            visibility = View.GONE;
        } else {
            // modified is boxed to a Long so DATE_FORMAT formats it as epoch milliseconds with the
            // pattern yyyy-MM-dd HH:mm, followed by a space and the formatted size.
            infoView.setText(DATE_FORMAT.format(Long.valueOf(item.modified)) + " " + FileUtils.formatSize(item.size));
            selectLayout = holder.selectLayout;
            visibility = View.VISIBLE;
        }

        selectLayout.setVisibility(visibility);
        com.bumptech.glide.RequestBuilder request;
        com.bumptech.glide.request.BaseRequestOptions options;

        // Loaded items take their image from name, and other items use the in-memory icon bitmap.
        // Disk caching is off on both paths.
        if (item.loaded) {
            request = com.bumptech.glide.Glide.with(this.context).load(item.name);
            options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        } else {
            com.bumptech.glide.RequestManager requestManager = com.bumptech.glide.Glide.with(this.context);
            Bitmap icon = item.icon;
            com.bumptech.glide.RequestBuilder builder = requestManager.asDrawable();
            builder = builder.load(icon);
            com.bumptech.glide.load.engine.DiskCacheStrategy strategy = com.bumptech.glide.load.engine.DiskCacheStrategy.NONE;
            request = builder.apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(strategy));
            options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(strategy);
        }

        request.apply(options).into(holder.thumbView);
        // Selection is redrawn on every bind so a recycled holder drops the look of its previous
        // row.
        setItemSelected(holder, containsItem(item));
        holder.itemView.setOnClickListener(new ClickAction(this, position));
        holder.itemView.setOnLongClickListener(new FileLongClickListener(this, position));
        holder.selectLayout.setOnClickListener(new CheckClickListener(this, holder, item, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(com.valdavex.lanshare.R.layout.file_list_item, parent, false);
        return new FileAdapter.FileViewHolder(view);
    }

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Compares items with equals, not by name. Returns false when selectedEntries is null or empty
     * or has no match, and true on the first match.
     */
    public final boolean containsItem(FileItem item) {
        List<FileItem> selectedList = this.host.selectedEntries;

        boolean contains = true;
        if (selectedList != null) {
            if (selectedList.isEmpty()) {
                return false;
            }

            int index = 0;
            while (true) {
                int size = selectedList.size();
                if (index >= size) {
                    return false;
                }

                FileItem selectedItem = selectedList.get(index);
                if (item.equals(selectedItem)) {
                    break;
                }
                index++;
            }
        } else {
            contains = false;
        }

        return contains;
    }

    @Override
    public int getItemCount() {
        // A null entries list gives 0 rows.
        List<FileItem> entries = this.host.entries;
        if (entries == null) {
            return 0;
        } else {
            return entries.size();
        }
    }

    public interface OnFileSelectListener {
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout maskLayout;
        public LinearLayout selectLayout;
        public ImageView thumbView;
        public ImageView selectIcon;
        public TextView nameView;
        public TextView infoView;

        /**
         * Each view is looked up once per holder, so the inflated layout must contain every id
         * used here.
         */
        public FileViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.file_item_name);
            thumbView = itemView.findViewById(R.id.file_item_img);
            maskLayout = itemView.findViewById(R.id.file_item_layout);
            infoView = itemView.findViewById(R.id.file_item_info);
            selectLayout = itemView.findViewById(R.id.file_item_select_layout);
            selectIcon = itemView.findViewById(R.id.file_item_select);
        }
    }

    /**
     * Selected rows show ic_select and fade maskLayout to alpha 0.3; unselected rows show the
     * unselect icon and restore alpha 1.0.
     */
    public final void setItemSelected(FileViewHolder holder, boolean isSelected) {
        if (isSelected) {
            holder.selectIcon.setImageResource(R.drawable.ic_select);
            holder.maskLayout.setAlpha(0.3f);
            return;
        }

        holder.selectIcon.setImageResource(R.drawable.ic_image_un_select);
        holder.maskLayout.setAlpha(1.0f);
    }

    public final FileListFragment host;
    public final LayoutInflater inflater;
    public final Context context;

    public OnFileSelectListener listener;
}
