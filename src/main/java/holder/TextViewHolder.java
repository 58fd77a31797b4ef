package holder;

import android.view.View;

/** A text message row (chat_left_item / chat_right_item): check box and content text. */
public class TextViewHolder extends ChatViewHolder {

    public TextViewHolder(View itemView) {
        super(itemView);
    }
}
