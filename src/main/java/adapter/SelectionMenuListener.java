/*
 * Opens a popup menu when a chat row is long-pressed. The adapter's clickListener must be a
 * ChatFragment, which supplies the context and becomes the owner of the ItemActionCallback that
 * handles menu clicks. The menu comes from recy_menu, and file items get extra entries. The popup
 * is aligned to the start for sent items and to the end otherwise.
 */
package adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import app.datacenter.ItemActionCallback;
import app.datacenter2.ChatFragment;
import androidx.appcompat.view.SupportMenuInflater;
import app.model.FileItem;
import app.model.Item;

import java.util.Objects;

public final class SelectionMenuListener implements View.OnLongClickListener {
    public final ChatAdapter chatAdapter;
    public final Item item;
    public final RecyclerView.ViewHolder holder;

    @Override
    public final boolean onLongClick(View view) {
        boolean result;
        ChatAdapter.OnItemClickListener itemClickListener = chatAdapter.clickListener;
        // With no click listener the method returns false, so the long press is left unconsumed.
        if(itemClickListener != null) {

            View anchor = holder.itemView;
            ChatFragment chatFragment = (ChatFragment) itemClickListener;
            // Throws when the fragment has no context, for example once it is detached.
            Context context = Objects.requireNonNull(chatFragment.getContext());
            PopupMenu popup = new PopupMenu(context, anchor);
            new SupportMenuInflater(context).inflate(R.menu.recy_menu, popup.getMenu());
            int gravity = item.sent ? Gravity.START : Gravity.END;
            popup.setGravity(gravity);
            if (item instanceof FileItem) {
                // Uses 777 as both id and order, with a title chosen by item.enabled.
                popup.getMenu().add(0, 777, 777, item.enabled?"取消选择文本":"选择文本");
            }

            // A file row still transferring can be cancelled (TaskRunnable type 3)
            if (item instanceof FileItem && ((FileItem) item).transferState != null) {
                popup.getMenu().add(0, ItemActionCallback.MENU_CANCEL_TRANSFER, ItemActionCallback.MENU_CANCEL_TRANSFER, R.string.cancel);
            }
            popup.setOnMenuItemClickListener(new ItemActionCallback(chatFragment, item));
            // show() throws IllegalStateException rather than returning false when it cannot show.
            popup.show();

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public SelectionMenuListener(ChatAdapter adapter, Item item, RecyclerView.ViewHolder holder, int position) {
        super();
        this.chatAdapter = adapter;
        this.item = item;
        this.holder = holder;
    }
}
