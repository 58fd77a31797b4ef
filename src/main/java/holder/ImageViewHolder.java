package holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valdavex.lanshare.R;

/** A location row (kinds 7/8, chat_left_image_item / chat_right_image_item). */
public class ImageViewHolder extends TextViewHolder {

    public ImageViewHolder(boolean sent, LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(sent ? R.layout.chat_left_image_item : R.layout.chat_right_image_item, parent, false));
    }
}
