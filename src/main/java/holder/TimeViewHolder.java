package holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavex.lanshare.R;

/** A time divider row (chat_time_item); it has none of the base row's views. */
public class TimeViewHolder extends ChatViewHolder {
    public TextView timeView;

    public TimeViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.chat_time_item, parent, false));
        this.timeView = itemView.findViewById(R.id.chat_time_text);
    }
}
