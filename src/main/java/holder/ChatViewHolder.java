package holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valdavex.lanshare.R;

/**
 * Base of every chat row. ChatAdapter casts each holder to this type and calls all setters, so a
 * view the row's layout does not have (a time divider has none of them) is simply skipped.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder {
    public ImageView avatarView;
    public TextView userNameView;
    public TextView contentText;
    public CheckBox checkBox;

    public ChatViewHolder(View itemView) {
        super(itemView);
        this.avatarView = itemView.findViewById(R.id.chat_item_avatar);
        this.userNameView = itemView.findViewById(R.id.chat_item_name);
        this.contentText = itemView.findViewById(R.id.chat_item_content);
        this.checkBox = itemView.findViewById(R.id.chat_item_check);
    }

    /** The check box is shown only in select mode. */
    public void setSelectMode(boolean selectMode) {
        if (this.checkBox != null) {
            this.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        }
    }

    public void setSelected(boolean selected) {
        if (this.checkBox != null) {
            this.checkBox.setChecked(selected);
        }
    }

    public void setAvatar(Context context, RequestOptions options, int resId) {
        if (this.avatarView != null) {
            Glide.with(context).load(resId).apply(options).into(this.avatarView);
        }
    }

    /** An enabled row lets the user select and copy its message text. */
    public void setEnabled(boolean enabled) {
        if (this.contentText != null) {
            this.contentText.setTextIsSelectable(enabled);
        }
    }

    public void setMessage(String message) {
        if (this.contentText != null) {
            this.contentText.setText(message);
        }
    }

    public void setDisplayName(String name) {
        if (this.userNameView != null) {
            this.userNameView.setText(name);
        }
    }
}
