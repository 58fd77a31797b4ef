/*
 * Shows APK items in a RecyclerView. onCreateViewHolder inflates app_list_item rows into
 * AppViewHolder, and onBindViewHolder fills each row's icon through Glide, its name, size and
 * selection mark, then attaches the click and long-click listeners. Selection is worked out from
 * the fragment's selectedApps by isItemSelected and drawn by updateSelection, which the click
 * listener can also call. Long presses go to ItemLongClickListener through its app constructor,
 * which sets mode 0.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import app.dialog.AppItemClickListener;
import app.data.MediaCaches;
import com.bumptech.glide.Glide;
import app.datacenter.media.AppListFragment;
import app.model.ApkItem;
import app.io.AppUtils;
import app.io.FileUtils;

import java.util.List;

/**
 * Rows come from the static MediaCaches.apps, not from this instance. The fragment's selectedApps
 * list decides which rows are marked.
 */
public class AppListAdapter extends RecyclerView.Adapter {
    /**
     * Taken from the fragment once at construction, so the adapter keeps the context the fragment
     * had at that time; the inflater is built from it.
     */
    public final Context context;
    public final LayoutInflater inflater;
    public final AppListFragment fragment;

    public AppListAdapter(final AppListFragment fragment) {
        super();
        this.fragment = fragment;
        context = fragment.getContext();
        inflater = LayoutInflater.from(context);
    }


    /** An app's package name, label and PNG icon bytes (IconLoadTask). */
    public static class AppInfo {
        public final String packageName;
        public final String label;
        public final byte[] icon;

        public AppInfo(String packageName, String label, byte[] icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so rebinding a recycled row does not
     * search the view tree again.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImage;
        public TextView nameText;
        public TextView sizeText;
        public ImageView selectImage;
        public LinearLayout contentLayout;

        public AppViewHolder(final View view) {
            super(view);

            iconImage = view.findViewById(R.id.app_item_img_icon);
            nameText = view.findViewById(R.id.app_item_tv_name);
            sizeText = view.findViewById(R.id.app_item_tv_size);
            selectImage = view.findViewById(R.id.app_item_img_select);
            contentLayout = view.findViewById(R.id.app_item_content);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {
        // The cast holds because onCreateViewHolder creates only AppViewHolder instances.
        final AppViewHolder holder = (AppViewHolder) rawHolder;
        // position indexes MediaCaches.apps directly, so that list must not change without the
        // adapter being notified.
        final ApkItem item = MediaCaches.apps.get(position);
        Glide.with(context).load(item.payload).centerCrop().placeholder(R.drawable.ic_null).into(holder.iconImage);
        updateSelection(holder, isItemSelected(item));
        // Every ".apk" in the path is removed before ellipsizing, so "notes.apk" becomes "notes"
        // and "a.apk.apk" becomes "a".
        holder.nameText.setText(AppUtils.ellipsize(item.path.replace(".apk", ""), 6));
        holder.sizeText.setText(FileUtils.formatSize(item.size));
        // The listener captures the bind-time position, so it refers to the row as it was when
        // last bound.
        holder.itemView.setOnClickListener(new AppItemClickListener(this, holder, item, position));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, item));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never asked to index it.
        return MediaCaches.apps == null ? 0 : MediaCaches.apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = inflater.inflate(R.layout.app_list_item, parent, false);

        return new AppViewHolder(itemView);
    }

    /**
     * Items match by name, not by identity, so a different ApkItem with the same name counts as
     * selected. A null or empty selection gives false.
     */
    public final boolean isItemSelected(final ApkItem item) {
        final List<ApkItem> apps = fragment.selectedApps;

        if (apps != null && !apps.isEmpty()) {
            for (int i = 0; i < apps.size(); i++) {
                if (item.name.equals(apps.get(i).name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both branches set the image and the alpha because holders are recycled. A row reused after
     * being selected would otherwise stay at 0.3 alpha with the select icon.
     */
    public final void updateSelection(final AppViewHolder holder, final boolean selected) {
        if (selected) {
            holder.selectImage.setImageResource(R.drawable.ic_select);
            holder.contentLayout.setAlpha(0.3f);
        } else {
            holder.selectImage.setImageResource(R.drawable.ic_null);
            holder.contentLayout.setAlpha(1f);
        }
    }
}
