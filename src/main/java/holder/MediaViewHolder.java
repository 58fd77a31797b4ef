package holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavex.lanshare.R;

/**
 * An app/media transfer row (chat_left_media_item / chat_right_media_item). It is a
 * FileMessageViewHolder so that a progress update (Msg 1203) for a MediaItem finds the same
 * progressBar and statusView as for a plain file.
 */
public class MediaViewHolder extends FileMessageViewHolder {
    public TextView packageView;
    public View installedTag;
    public View actionView;
    public ImageView imageView;

    /** sent items (kind 5) are shown on the left, like the other sent kinds. */
    public MediaViewHolder(boolean sent, LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(sent ? R.layout.chat_left_media_item : R.layout.chat_right_media_item, parent, false));
        this.progressBar = itemView.findViewById(R.id.chat_media_progress);
        this.sizeView = itemView.findViewById(R.id.chat_media_size);
        this.statusView = itemView.findViewById(R.id.chat_media_status);
        this.packageView = itemView.findViewById(R.id.chat_media_package);
        this.installedTag = itemView.findViewById(R.id.chat_media_installed);
        this.actionView = itemView.findViewById(R.id.chat_media_action);
        this.imageView = itemView.findViewById(R.id.chat_media_img);
    }
}
