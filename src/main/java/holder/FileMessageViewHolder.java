package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavex.lanshare.R;

/** A file or folder row (chat_left_file_item / chat_right_file_item). */
public class FileMessageViewHolder extends TextViewHolder {
    public ProgressBar progressBar;
    public TextView nameView;
    public TextView sizeView;
    public TextView statusView;
    public ImageView iconView;

    public FileMessageViewHolder(View itemView) {
        super(itemView);
        this.progressBar = itemView.findViewById(R.id.chat_file_progress);
        this.nameView = itemView.findViewById(R.id.chat_file_name);
        this.sizeView = itemView.findViewById(R.id.chat_file_size);
        this.statusView = itemView.findViewById(R.id.chat_file_status);
        this.iconView = itemView.findViewById(R.id.chat_file_icon);
        // A file row's message text is its file name, so setMessage/setEnabled and a folder-name
        // update (Msg 1207) all act on the name view.
        if (this.nameView != null) {
            this.contentText = this.nameView;
        }
    }
}
