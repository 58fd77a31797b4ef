/*
 * Binds a chat fragment's message list to RecyclerView rows. getItemViewType returns each item's
 * kind, onCreateViewHolder turns that kind into a holder and layout, and onBindViewHolder casts
 * the holder back by the same kind to fill a media, file, time-divider or text row. The adapter
 * keeps no copy of the messages and reads fragment.messages on every call, so the fragment must
 * notify the adapter after changing that list. Theme colours, the inflater and the Glide options
 * are resolved once in the constructor and reused for every bind. selectMode is shared by all rows
 * and pushed into each holder at bind time.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.datacenter2.ChatFragment;
import app.ui.gallery.ItemClickListener;
import app.io.MiscUtils;
import app.io.FileUtils;
import app.model.EmptyItem;
import app.model.FileItem;
import app.model.Item;
import app.model.MediaItem;

import listener.CheckClickListener;

import holder.ChatViewHolder;
import holder.ImageViewHolder;
import holder.FileMessageViewHolder;
import holder.MediaViewHolder;
import holder.TextViewHolder;
import holder.TimeViewHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Needs an attached fragment, because its context drives the theme lookups and the inflater.
     * The three colours are read only once here, so a theme change later is not picked up by this
     * instance.
     */
    public ChatAdapter(ChatFragment chatFragment) {
        this.context = chatFragment.getContext();
        this.leftSuccessColor = resolveThemeColor(this.context, com.valdavex.lanshare.R.attr.chatLeftSuccessColor);
        this.rightSuccessColor = resolveThemeColor(this.context, com.valdavex.lanshare.R.attr.chatRightSuccessColor);
        this.errorColor = resolveThemeColor(this.context, com.valdavex.lanshare.R.attr.errorTextColor);
        this.fragment = chatFragment;
        this.inflater = LayoutInflater.from(this.context);
        this.imageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    /**
     * Returns the attribute's resolved data with references followed, or 0 when the current theme
     * does not define it. A missing attribute therefore yields a fully transparent colour rather
     * than an exception.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Item message = this.fragment.messages.get(position);
        ChatViewHolder chatViewHolder = (ChatViewHolder) holder;

        // Common holder state is set first for every kind, so a recycled holder never keeps
        // another message's selection or enabled state.
        chatViewHolder.setSelectMode(this.selectMode);
        chatViewHolder.setSelected(message.selected);
        int avatarRes;
        // A progress value of 2 picks ic_pc; every other value, 0 included, picks ic_phone.
        if (message.progress == 2) {
            avatarRes = com.valdavex.lanshare.R.drawable.ic_pc;
        } else {
            avatarRes = com.valdavex.lanshare.R.drawable.ic_phone;
        }

        chatViewHolder.setAvatar(this.context, this.imageOptions, avatarRes);
        chatViewHolder.setEnabled(message.enabled);
        chatViewHolder.setMessage(message.path);

        String displayName;
        // Sent rows show folder alone, and received rows prefix extra and an arrow. For example,
        // extra "A" and folder "B" give "A ← B".
        if (message.sent) {
            displayName = message.folder;
        } else {
            displayName = message.extra + " ← " + message.folder;
        }

        chatViewHolder.setDisplayName(displayName);
        final int kind = message.getKind();
        // Kinds 5 and 6 are media items with a MediaViewHolder; kinds 3 and 4 are files; -1 is
        // a time divider.
        if (kind == 5 || kind == 6) {
            MediaViewHolder mediaHolder = (MediaViewHolder) holder;
            MediaItem mediaItem = (MediaItem) message;
            // Size and progress are set on every bind, with order serving as the progress value.
            mediaHolder.sizeView.setText(FileUtils.formatSize(mediaItem.size));
            mediaHolder.progressBar.setProgress(mediaItem.order);
            int tagVisibility;
            if (mediaItem.video) {
                tagVisibility = View.VISIBLE;
            } else {
                tagVisibility = View.GONE;
            }

            mediaHolder.installedTag.setVisibility(tagVisibility);
            // "Cancel" of a media row still transferring (TaskRunnable type 3)
            mediaHolder.actionView.setOnClickListener(v -> app.io.TaskRunner.execute(new app.datacenter.TaskRunnable(mediaItem), false));
            if (mediaItem.video) {
                mediaHolder.packageView.setText(mediaItem.duration);
            }

            RequestBuilder<Drawable> request;
            // With flag 4 or 8 set, the status text replaces the progress bar. With neither set,
            // the row shows the bar, the action view and a placeholder drawable.
            if (mediaItem.matchesAnyFlag(4, 8)) {
                mediaHolder.progressBar.setVisibility(View.GONE);
                mediaHolder.statusView.setVisibility(View.VISIBLE);
                // Flag 4 takes precedence when both flags are set: the action is hidden and a
                // success colour is chosen by sent. With only flag 8, the action stays visible and
                // the error colour is used.
                boolean completed = mediaItem.matchesAnyFlag(4);
                int actionVisibility;
                if (completed) {
                    actionVisibility = View.GONE;
                } else {
                    actionVisibility = View.VISIBLE;
                }

                mediaHolder.actionView.setVisibility(actionVisibility);
                int statusColor;
                if (completed) {
                    if (message.sent) {
                        statusColor = this.leftSuccessColor;
                    } else {
                        statusColor = this.rightSuccessColor;
                    }
                } else {
                    statusColor = this.errorColor;
                }

                mediaHolder.statusView.setTextColor(statusColor);
                mediaHolder.statusView.setText(mediaItem.thumbPath);
                RequestManager requestManager = Glide.with(this.context);
                String model;
                // Only a flag-4 row loads its image from name; every other status row hands Glide
                // a null model.
                if (completed) {
                    model = mediaItem.name;
                } else {
                    model = null;
                }

                RequestBuilder<Drawable> builder = requestManager.load(model);
                request = builder.apply(this.imageOptions);
            } else {
                mediaHolder.progressBar.setVisibility(View.VISIBLE);
                mediaHolder.statusView.setVisibility(View.GONE);
                mediaHolder.actionView.setVisibility(View.VISIBLE);
                request = Glide.with(this.context)
                        .load(com.valdavex.lanshare.R.drawable.image_background)
                        .apply(this.imageOptions);
            }

            // Every branch ends with a load into imageView, which replaces any request still
            // attached to a recycled holder.
            request.into(mediaHolder.imageView);
        } else if (kind != 3 && kind != 4) {
            // Builds the divider label from the EmptyItem's date. Today, yesterday, the rest of
            // this year and earlier years each get a different format.
            if (kind == -1) {
                TimeViewHolder timeHolder = (TimeViewHolder) holder;
                Item timeItem = (EmptyItem) message;
                Date date = timeItem.date;
                long time = date.getTime();
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                Calendar sentAt = Calendar.getInstance();
                sentAt.setTimeInMillis(time);
                String text;
                // Today: part of day plus time; yesterday: label plus time; otherwise a date
                if (now.get(Calendar.YEAR) == sentAt.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) == sentAt.get(Calendar.DAY_OF_YEAR)) {
                    // Hours 1–5, 6–11, 12–13 and 14–17 each get their own period label, and 0 and
                    // 18–23 fall to the last one. For example, hour 13 takes the third label and
                    // hour 0 takes the last.
                    int hour = sentAt.get(Calendar.HOUR_OF_DAY);
                    String period;
                    if (hour >= 1 && hour < 6) {
                        period = "\u51cc\u6668";
                    } else if (hour >= 6 && hour < 12) {
                        period = "\u65e9\u4e0a";
                    } else if (hour >= 12 && hour < 14) {
                        period = "\u4e2d\u5348";
                    } else if (hour >= 14 && hour < 18) {
                        period = "\u4e0b\u5348";
                    } else {
                        period = "\u665a\u4e0a";
                    }
                    text = period + MiscUtils.format(date, "HH:mm");
                } else {
                    // Yesterday is found by moving the sent time forward one day and comparing the
                    // result with today, so year ends work. A message from a year's last day
                    // matches day 1 of the next year.
                    Calendar nextDay = Calendar.getInstance();
                    nextDay.setTimeInMillis(time);
                    nextDay.add(Calendar.DAY_OF_YEAR, 1);
                    if (now.get(Calendar.YEAR) == nextDay.get(Calendar.YEAR)
                            && now.get(Calendar.DAY_OF_YEAR) == nextDay.get(Calendar.DAY_OF_YEAR)) {
                        text = "\u6628\u5929" + MiscUtils.format(date, "HH:mm");
                    } else if (now.get(Calendar.YEAR) == sentAt.get(Calendar.YEAR)) {
                        text = MiscUtils.format(date, "MM\u6708dd\u65e5 HH:mm");
                    } else {
                        text = MiscUtils.format(date, "yyyy\u5e74MM\u6708dd\u65e5 HH:mm");
                    }
                }
                timeHolder.timeView.setText(text);
            } else {
                // Kinds not handled above go through the TextViewHolder path. A checkbox gets a
                // listener holding this position; a layout without one clears the message's
                // selected flag, so the message cannot stay selected with nothing to show it.
                TextViewHolder textHolder = (TextViewHolder) chatViewHolder;
                CheckBox checkBox = textHolder.checkBox;
                if (checkBox != null) {
                    checkBox.setOnClickListener(new CheckClickListener(this, message, textHolder, position));
                } else {
                    message.selected = false;
                }
            }
        } else {
            FileMessageViewHolder fileHolder = (FileMessageViewHolder) holder;
            FileItem fileItem = (FileItem) message;
            // File rows use order as the progress value, like media rows, and item type 6 picks
            // the blue icon.
            fileHolder.progressBar.setProgress(fileItem.order);
            fileHolder.nameView.setText(fileItem.path);
            fileHolder.sizeView.setText(FileUtils.formatSize(fileItem.size));
            if (fileItem.getItemType() == 6) {
                fileHolder.iconView.setImageResource(com.valdavex.lanshare.R.drawable.rc_file_blue_icon);
            } else {
                fileHolder.iconView.setImageResource(com.valdavex.lanshare.R.drawable.rc_file_icon_file);
            }

            // With flag 2 set, the progress bar shows and the status text hides; without it, the
            // reverse. Flag 4 colours the status by sent and flag 8 uses the error colour; with
            // neither, no colour is set here.
            boolean showStatus = !fileItem.matchesAnyFlag(2);
            int progressVisibility;
            if (showStatus) {
                progressVisibility = View.GONE;
            } else {
                progressVisibility = View.VISIBLE;
            }

            fileHolder.progressBar.setVisibility(progressVisibility);
            int statusVisibility;
            if (showStatus) {
                statusVisibility = View.VISIBLE;
            } else {
                statusVisibility = View.GONE;
            }

            fileHolder.statusView.setVisibility(statusVisibility);
            if (showStatus) {
                fileHolder.statusView.setText(fileItem.thumbPath);
                int statusColor;
                if (fileItem.matchesAnyFlag(4)) {
                    if (message.sent) {
                        statusColor = this.leftSuccessColor;
                    } else {
                        statusColor = this.rightSuccessColor;
                    }

                    fileHolder.statusView.setTextColor(statusColor);
                } else if (fileItem.matchesAnyFlag(8)) {
                    fileHolder.statusView.setTextColor(this.errorColor);
                }
            }
        }

        // Both listeners capture position at bind time, so a row that moves without being rebound
        // still reports its old index.
        holder.itemView.setOnClickListener(new ItemClickListener(this, message, position));
        holder.itemView.setOnLongClickListener(new SelectionMenuListener(this, message, holder, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps each kind from getItemViewType to a holder: -1 is time, 1 and 2 are text on the
        // left and right layouts, 3 and 4 are file rows, and 5 and 6 are media holders that differ
        // by their boolean. 7 gives an ImageViewHolder with false, and any other value gives one
        // with true.
        if (viewType == -1) {
            return new TimeViewHolder(this.inflater, parent);
        } else if (viewType == 1) {
            return new TextViewHolder(this.inflater.inflate(com.valdavex.lanshare.R.layout.chat_left_item, parent, false));
        } else if (viewType == 2) {
            return new TextViewHolder(this.inflater.inflate(com.valdavex.lanshare.R.layout.chat_right_item, parent, false));
        } else if (viewType == 3) {
            return new FileMessageViewHolder(this.inflater.inflate(com.valdavex.lanshare.R.layout.chat_left_file_item, parent, false));
        } else if (viewType == 4) {
            return new FileMessageViewHolder(this.inflater.inflate(com.valdavex.lanshare.R.layout.chat_right_file_item, parent, false));
        } else if (viewType == 5) {
            return new MediaViewHolder(true, this.inflater, parent);
        } else if (viewType == 6) {
            return new MediaViewHolder(false, this.inflater, parent);
        } else {
            return viewType == 7 ? new ImageViewHolder(false, this.inflater, parent) : new ImageViewHolder(true, this.inflater, parent);
        }
    }

    public interface OnItemClickListener {
    }

    public interface OnItemLongClickListener {
    }

    public interface OnSelectionChangeListener {
    }

    /**
     * Theme colours resolved in the constructor; each is 0 when the theme lacks the attribute.
     */
    public final int leftSuccessColor;
    public final Context context;
    public final ChatFragment fragment;
    public final LayoutInflater inflater;
    public OnItemClickListener clickListener;
    public final RequestOptions imageOptions;
    public OnItemLongClickListener longClickListener;
    public final int rightSuccessColor;
    public final int errorColor;
    /**
     * Copied into each holder on bind. Change it through setSelectMode so that visible rows are
     * rebound.
     */
    public boolean selectMode = false;
    public OnSelectionChangeListener selectionListener;

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0, so the adapter can be attached before any
        // messages exist.
        List<Item> messages = this.fragment.messages;
        if (messages != null && !messages.isEmpty()) {
            return this.fragment.messages.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the kind checks in onBindViewHolder, which cast the holder that was
        // created for this same value.
        return this.fragment.messages.get(position).getKind();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // A full refresh is used because the select mode of every visible row changes at once.
        notifyDataSetChanged();
    }

    public int findPosition(Item item) {
        List<Item> items = this.fragment.messages;
        if (items != null && !items.isEmpty()) {
            // Scans from the end and compares keys with equals, so with duplicate keys the last
            // index wins. Returns -1 for a null or empty list or when nothing matches.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).key.equals(item.key)) return i;
            }
        }
        return -1;
    }
}
