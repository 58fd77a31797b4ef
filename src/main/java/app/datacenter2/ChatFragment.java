/*
 * Shows a chat of text, media, file and folder messages exchanged with other devices, backed by a
 * SQLite message table and a RecyclerView. onAttach opens the message and token helpers and seeds
 * the shared last-divider time, onCreateView builds the views once and loads the newest page, and
 * ScrollListener pulls older pages through loadMessages each time the list newly reaches its top.
 * Outgoing text goes to LANService and then through addMessage, which inserts a time divider when
 * due, stores the item when history is on and posts a system notification while the fragment is
 * not resumed. Incoming events arrive as Message codes in handleMessage, which append items,
 * refresh transfer progress or open confirmation dialogs, and the messages list with the paging
 * fields is the state these paths share.
 */
package app.datacenter2;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ChatAdapter;

import app.base.BaseFragment;

import app.datacenter.ScreenCallback;
import app.datacenter.ItemActionCallback;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.service.LANService;

import app.config.AppConfig;

import app.db.MessageDbHelper;
import app.db.TokenDbHelper;

import app.device.Device;

import app.dialog.DeviceSelectDialog;
import app.dialog.InfoDialog;

import app.event.MessageEvent;

import holder.FileMessageViewHolder;

import app.io.AppPreferences;
import app.io.MiscUtils;
import app.io.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.EmptyItem;
import app.model.FileItem;
import app.model.FolderItem;
import app.model.Item;
import app.model.MediaItem;

import app.ui.ToastUtil;

import androidx.core.app.NotificationCompat;
import app.compat.ListUtils;

/**
 * Receives its own button clicks and long clicks and the adapter's item click, long-click and
 * selection callbacks, so all chat interaction is routed through this one fragment.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, ChatAdapter.OnItemLongClickListener, ChatAdapter.OnItemClickListener, ChatAdapter.OnSelectionChangeListener {
    public DataCenterActivity activity;
    public InputMethodManager inputMethodManager;
    public View rootView;
    public ImageButton sendButton;
    public EditText inputEdit;
    public LinearLayout editLayout;
    public TextView devSelectView;
    public RecyclerView recyclerView;
    public ChatAdapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Theme colours resolved in onAttach and applied to a file holder's status text on its first
     * progress update in handleMessage code 1203.
     */
    public int leftInfoTextColor;
    public int rightInfoTextColor;
    /**
     * Target of outgoing text; null means the message is labelled with the all-devices string.
     */
    public Device selectedDevice;
    public AppPreferences settings;
    public MessageDbHelper dbHelper;
    public TokenDbHelper tokenHelper;
    /**
     * In-memory rows in display order, oldest first: loadMessages prepends older pages at index 0
     * while addMessage and batch code 1202 append at the end.
     */
    public final List<Item> messages = new ArrayList<>();
    public final List<Item> cachedMessages = new ArrayList<>();
    /**
     * Set by onResume and cleared by onPause; addMessage posts a system notification only while
     * this is false.
     */
    public boolean resumed = false;
    /**
     * Rows fetched per loadMessages call.
     */
    public int pageSize = 20;
    /**
     * Page that the next loadMessages call reads; it is taken and incremented before the query, so
     * it advances even when no rows come back.
     */
    public int pageIndex = 0;
    /**
     * Row count captured when page 0 is loaded and reused as the base for every later page.
     */
    public int pagedTotal = 0;

    static {
        org.slf4j.LoggerFactory.getLogger(ChatFragment.class);
    }

    @Override
    public void onAttach(Context context) {
        // The fragment only works inside DataCenterActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (DataCenterActivity) context;
        this.dbHelper = new MessageDbHelper(context);
        // Finds the creation time of the newest stored time divider (messageType -1) that is not
        // deleted, so divider spacing carries on across restarts.
        Cursor cursor = this.dbHelper.getWritableDatabase().rawQuery("select createTime from LANShre_Msg where isdel = 0 and messageType = -1 ORDER BY createTime DESC LIMIT 1 ", null);
        if (cursor != null && cursor.moveToNext()) {
            AppConfig.lastTimeDivider = cursor.getLong(0);
        } else {
            // No stored divider: -1 is passed to MiscUtils.needsTimeDivider by the next
            // addTimeDivider call.
            AppConfig.lastTimeDivider = -1L;
        }
        if (cursor != null) {
            cursor.close();
        }
        this.tokenHelper = new TokenDbHelper(context);
        resolveThemeColor(R.attr.chatLeftSuccessColor);
        resolveThemeColor(R.attr.chatRightSuccessColor);
        resolveThemeColor(R.attr.errorTextColor);
        // resolveThemeColor gives 0 when the attribute is missing from the theme, so these colours
        // fall back to 0 in that case.
        this.leftInfoTextColor = resolveThemeColor(R.attr.chatLeftInfoTextColor);
        this.rightInfoTextColor = resolveThemeColor(R.attr.chatRightInfoTextColor);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls, so views, listeners, the adapter and
        // the first page are built only while it is null.
        View view = this.rootView;
        if (view == null) {
            this.settings = App.instance.settings;
            view = inflater.inflate(R.layout.fragment_chat, container, false);
            this.rootView = view;
            this.recyclerView = view.findViewById(R.id.chat_recy);
            this.sendButton = this.rootView.findViewById(R.id.chat_btn_send);
            this.inputEdit = this.rootView.findViewById(R.id.chat_et_content);
            this.editLayout = this.rootView.findViewById(R.id.chat_edit_layout);
            this.devSelectView = this.rootView.findViewById(R.id.chat_dev_select_tv);
            this.recyclerView.setOnClickListener(this);
            this.sendButton.setOnClickListener(this);
            this.sendButton.setOnLongClickListener(this);
            this.devSelectView.setOnClickListener(this);
            // The scroll listener triggers loadMessages for older pages when the list reaches its
            // top.
            this.recyclerView.addOnScrollListener(new ScrollListener());
            this.layoutManager = new LinearLayoutManager(getContext());
            this.adapter = new ChatAdapter(this);
            adapter.longClickListener = this;
            adapter.clickListener = this;
            adapter.selectionListener = this;
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setAdapter(this.adapter);
            // Touches on the list and focus changes on the input go to helper listener classes
            // that hold a reference to this fragment.
            this.recyclerView.setOnTouchListener(new TouchHideKeyboardListener(this));
            this.inputEdit.setOnFocusChangeListener(new BottomBarFocusListener(this));
            // Loads page 0, the newest messages, into the fresh adapter.
            loadMessages();
        }
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A reused view may still be attached to the previous container, and Android rejects
        // adding a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    public boolean consumesBackPress() {
        ChatAdapter chatAdapter = this.adapter;
        if (chatAdapter.selectMode) {
            chatAdapter.setSelectMode(false);
            // Adapter and activity selection mode are turned off together so the two stay in step.
            this.activity.setSelectMode(false);
            return true;
        }
        if (!this.inputEdit.isFocused()) {
            return false;
        }
        this.inputEdit.clearFocus();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached view makes the next onCreateView inflate a new layout and call
        // loadMessages again.
        this.rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

    /**
     * Appends one item at the bottom, preceded by a time divider when due, stores it if asked,
     * scrolls to it and notifies the user while the fragment is in the background.
     */
    public void addMessage(Item item, boolean persist) {
        // The divider is added before the item so it sits just above it, and it is tagged with the
        // item's key.
        addTimeDivider(item.key, persist);
        this.messages.add(item);
        // With persist false, as for the received batch from 1202, the item stays out of the
        // database. With saveHistory off, nothing is stored at all.
        if (AppConfig.saveHistory && persist) {
            this.dbHelper.saveMessage(item);
        }
        // The whole list is refreshed and then scrolled to the last position so the new item is
        // visible.
        this.adapter.notifyDataSetChanged();
        this.recyclerView.scrollToPosition(this.adapter.getItemCount() - 1);
        // A notification is posted only when message notifications are enabled and the fragment is
        // not resumed, so a user looking at the chat is not alerted.
        if (AppConfig.notifyMessage && !this.resumed) {
            // For chat items folder holds the sender name and path the content, used below as
            // notification title and text.
            final String folder = item.folder;
            final String path = item.path;
            Context context = this.activity;
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            //创建通道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created on every call with the same id from LANService, at high
                // importance and with an empty sound Uri.
                NotificationChannel channel = new NotificationChannel(LANService.CHANNEL_ID,
                        "LANShare消息通知服务", NotificationManager.IMPORTANCE_HIGH);
                //关闭提示音
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                channel.setSound(Uri.EMPTY, audioAttributes);
                channel.enableLights(true);
                channel.setShowBadge(true); //桌面launcher消息角标
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(Uri.EMPTY, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                ); //设置通知提示因
                //设置渠道描述
                channel.setDescription("LANShare Channel Description");
                //通道
                notificationManager.createNotificationChannel(channel);
            }
            int requestCode = 0;//区分多个Intent
            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is combined
            // with FLAG_UPDATE_CURRENT there.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_IMMUTABLE;
            }
            // Tapping the notification opens DataCenterActivity; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, requestCode,
                    new Intent(context, DataCenterActivity.class), flags);

            // The rest of this block builds a Notification.Builder field by field in the same
            // steps as the androidx compat builder, with the lists below and template supplying
            // the values.
            List<NotificationCompat.Action> actions = new ArrayList<>();
            List<androidx.core.app.Person> personList = new ArrayList<>();
            List<NotificationCompat.Action> invisibleActions = new ArrayList<>();
            // A blank Notification used only as a source of default values: current time, default
            // stream and the launcher icon.
            Notification template = new Notification();
            template.when = System.currentTimeMillis();
            template.audioStreamType = Notification.STREAM_DEFAULT;
            List<String> people = new ArrayList<>();
            template.icon = R.mipmap.ic_launcher_round;
            // Limit the size of ContentTitle and ContentText
            CharSequence contentTitle =
                    folder != null && folder.length() > 5120
                            ? folder.subSequence(0, 5120)
                            : folder;
            CharSequence contentText =
                    path != null && path.length() > 5120
                            ? path.subSequence(0, 5120)
                            : path;
            ArrayList<Bundle> actionExtrasList = new ArrayList<>();
            Bundle extras = new Bundle();
            // From API 26 the builder must name a channel, so the id of the channel created above
            // is passed.
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, LANService.CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setWhen(template.when);
            builder.setSmallIcon(template.icon, template.iconLevel);
            builder.setContent(template.contentView);
            builder.setTicker(template.tickerText, null);
            builder.setVibrate(template.vibrate);
            builder.setLights(template.ledARGB, template.ledOnMS, template.ledOffMS);
            // template is a fresh Notification with flags 0, so ongoing, onlyAlertOnce,
            // autoCancel and the full-screen flag all come out false.
            boolean ongoing = (template.flags & Notification.FLAG_ONGOING_EVENT) != 0;
            builder.setOngoing(ongoing);
            boolean onlyAlertOnce = (template.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0;
            builder.setOnlyAlertOnce(onlyAlertOnce);
            boolean autoCancel = (template.flags & Notification.FLAG_AUTO_CANCEL) != 0;
            builder.setAutoCancel(autoCancel);
            builder.setDefaults(template.defaults);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentInfo(null);
            builder.setContentIntent(mainPendingIntent);
            builder.setDeleteIntent(template.deleteIntent);
            boolean highPriority = (template.flags & Notification.FLAG_HIGH_PRIORITY) != 0;
            builder.setFullScreenIntent(null, highPriority);
            builder.setLargeIcon((Bitmap) null);
            builder.setNumber(0);
            builder.setProgress(0, 0, false);
            // Below API 21 sound is set with a stream type; from API 21 it is set further down
            // with audio attributes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSound(template.sound, template.audioStreamType);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setSubText(null);
                builder.setUsesChronometer(false);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                // Each action becomes a platform Notification.Action with its compat extras from
                // API 20, or a plain action plus a separate extras bundle on API 16 to 19, which
                // is later packed by buildActionExtrasMap.
                for (NotificationCompat.Action action : actions) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        Notification.Action.Builder actionBuilder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            actionBuilder = new Notification.Action.Builder(null, null, null);
                        } else {
                            actionBuilder = new Notification.Action.Builder(0, null, null);
                        }
                        Bundle actionExtras = new Bundle();
                        actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            actionBuilder.setAllowGeneratedReplies(false);
                        }
                        actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            actionBuilder.setContextual(false);
                        }
                        actionExtras.putBoolean("android.support.action.showsUserInterface", false);
                        actionBuilder.addExtras(actionExtras);
                        builder.addAction(actionBuilder.build());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        builder.addAction(0, null, null);
                        Bundle bundle = new Bundle((Bundle) null);
                        bundle.putBoolean("android.support.allowGeneratedReplies", false);
                        actionExtrasList.add(bundle);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setShowWhen(true);
            }
            // On API 19 and 20 people are passed only as an EXTRA_PEOPLE string array in extras,
            // made from the person list by getPeople plus the plain strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                List<String> mergedPeople = ListUtils.concatLists(getPeople(personList), people);
                if (mergedPeople != null && !mergedPeople.isEmpty()) {
                    extras.putStringArray(Notification.EXTRA_PEOPLE, mergedPeople.toArray(
                            new String[mergedPeople.size()]));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.setLocalOnly(false);
                builder.setGroup(null);
                builder.setGroupSummary(false);
                builder.setSortKey(null);
            }
            Bundle wearExtras = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 the notification is in the message category with private lockscreen
                // visibility.
                builder.setCategory("msg");
                builder.setColor(Notification.COLOR_DEFAULT);
                builder.setVisibility(Notification.VISIBILITY_PRIVATE);
                builder.setPublicVersion(null);
                builder.setSound(template.sound, template.audioAttributes);

                List<String> mergedPeople = people;
                // Below API 28 people are added as strings; from API 28 the person list is added
                // as Person objects further down instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    mergedPeople = ListUtils.concatLists(getPeople(personList), people);
                }
                if (mergedPeople != null && !mergedPeople.isEmpty()) {
                    for (String person : mergedPeople) {
                        builder.addPerson(person);
                    }
                }

                // Invisible actions are written into an "android.car.EXTENSIONS" bundle keyed by
                // index as string ("0", "1", ...); one copy goes into wearExtras for API 24+ and
                // another into extras for older builds.
                if (invisibleActions.size() > 0) {
                    wearExtras = new Bundle();
                    Bundle carExtensions = wearExtras.getBundle("android.car.EXTENSIONS");
                    if (carExtensions == null) {
                        carExtensions = new Bundle();
                    }
                    Bundle carExtensionsCopy = new Bundle(carExtensions);
                    Bundle invisibleActionsBundle = new Bundle();
                    for (int index = 0; index < invisibleActions.size(); index++) {
                        String actionKey = Integer.toString(index);
                        NotificationCompat.Action action = invisibleActions.get(index);
                        Bundle actionBundle = new Bundle();
                        actionBundle.putInt("icon", 0);
                        actionBundle.putCharSequence("title", null);
                        actionBundle.putParcelable("actionIntent", null);
                        Bundle actionExtras = new Bundle();
                        actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                        actionBundle.putBundle("extras", actionExtras);
                        actionBundle.putParcelableArray("remoteInputs", null);
                        actionBundle.putBoolean("showsUserInterface", false);
                        actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                        invisibleActionsBundle.putBundle(actionKey, actionBundle);
                    }
                    carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
                    carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
                    wearExtras.putBundle("android.car.EXTENSIONS", carExtensions);
                    extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
                }
            }
            // From API 24 only wearExtras is set on the builder, so the extras bundle filled above
            // is used only on older versions; wearExtras stays null when there are no invisible
            // actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setExtras(wearExtras);
                builder.setRemoteInputHistory((CharSequence[]) null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
                builder.setSettingsText(null);
                builder.setShortcutId(null);
                // A timeout of 0 means the notification is not removed automatically.
                builder.setTimeoutAfter(0L);
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
                // The channel id is non-empty, so on API 26+ this always clears the
                // builder's sound, defaults, lights and vibration, leaving them to the channel.
                if (!TextUtils.isEmpty(LANService.CHANNEL_ID)) {
                    builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                for (androidx.core.app.Person person : personList) {
                    Person.Builder personBuilder = new Person.Builder()
                            .setName(null)
                            .setIcon(null)
                            .setUri(null)
                            .setKey(null)
                            .setBot(false)
                            .setImportant(false);
                    builder.addPerson(personBuilder.build());
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setAllowSystemGeneratedContextualActions(true);
                builder.setBubbleMetadata(null);
            }
            // The build step depends on the API level: 24+ builds directly, 20 to 23 set extras
            // first, 19 also packs the action extras, 16 to 18 merge extras afterwards and older
            // versions use getNotification.
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setExtras(extras);
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.setExtras(extras);
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // For example, action extras at list indexes 0 and 2 become a SparseArray with
                // keys 0 and 2 stored under "android.support.actionExtras".
                SparseArray<Bundle> actionExtrasMap = buildActionExtrasMap(actionExtrasList);
                if (actionExtrasMap != null) {
                    extras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                }
                builder.setExtras(extras);
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Before API 19, extras are merged into the built notification. Keys it already
                // has keep their value, and only keys new to it are copied from extras.
                notification = builder.build();
                Bundle builtExtras = NotificationCompat.getExtras(notification);
                Bundle newExtras = new Bundle(extras);
                for (String key : extras.keySet()) {
                    if (builtExtras.containsKey(key)) {
                        newExtras.remove(key);
                    }
                }
                builtExtras.putAll(newExtras);
                SparseArray<Bundle> actionExtrasMap = buildActionExtrasMap(actionExtrasList);
                if (actionExtrasMap != null) {
                    NotificationCompat.getExtras(notification).putSparseParcelableArray(
                            "android.support.actionExtras", actionExtrasMap);
                }
            } else {
                notification = builder.getNotification();
            }
            // Every chat notification uses id 1, so each new one replaces the previous one instead
            // of stacking.
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Adds an EmptyItem divider when MiscUtils.needsTimeDivider reports one is due for the last
     * divider time, and moves that shared time forward.
     */
    public void addTimeDivider(String key, boolean persist) {
        if (MiscUtils.needsTimeDivider(AppConfig.lastTimeDivider)) {
            EmptyItem item = new EmptyItem();
            // The divider gets a new id of its own, and tag links it to the key of the message it
            // precedes.
            item.key = LogUtil.newId();
            item.tag = key;
            this.messages.add(item);
            // Stored under the same conditions as addMessage, so received batches, which pass
            // persist false, get no stored divider.
            if (AppConfig.saveHistory && persist) {
                this.dbHelper.saveMessage(item);
            }
            // Updated whether or not the divider was stored, so the spacing counts from the latest
            // divider shown.
            AppConfig.lastTimeDivider = item.date.getTime();
        }
    }

    /**
     * Removes each item's row from the database by key; the in-memory list and adapter are not
     * touched here.
     */
    public void deleteMessages(List<Item> items) {
        for (Item item : items) {
            this.dbHelper.deleteMessage(item.key);
        }
    }

    /**
     * Loads an older page each time the list newly reaches its top, and rearms only after it has
     * moved away again.
     */
    public class ScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Remembers whether the last scroll event ended at the top, so one arrival triggers one
         * load rather than one per scroll event.
         */
        public boolean atTop = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
            boolean isTop = false;
            if (layout != null) {
                int firstVisible = layout.findFirstVisibleItemPosition();

                // At the top means the first adapter item is visible and its top edge is at y 0; a
                // partly hidden first item does not count.
                if (firstVisible == 0) {
                    View firstChild = layout.getChildAt(0);
                    if (firstChild != null && firstChild.getTop() == 0) {
                        isTop = true;
                    }
                }
            }
            // Fires only on the change from not-at-top to at-top.
            if (!atTop && isTop) {
                atTop = true;
                Log.d("FragChat", "已滚动到顶部" + pageIndex);
                loadMessages();
            } else if (atTop && !isTop) {
                atTop = false;
            }
        }
    }

    /**
     * Reads page pageIndex of stored messages, counting back from the newest, prepends it to the
     * list and keeps the view on the item that was first before the load.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void loadMessages() {
        int oldItemCount = adapter.getItemCount();
        int pageSize = this.pageSize;
        int page = pageIndex++;
        List<Item> moreMessages = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Counts messages that are not deleted; a null cursor or an empty result counts as 0.
        Cursor countCursor = database.rawQuery("SELECT COUNT(1) FROM LANShre_Msg WHERE isdel = 0", null);
        int total;
        if (countCursor != null) {
            total = countCursor.moveToNext() ? countCursor.getInt(0) : 0;
            countCursor.close();
        } else {
            total = 0;
        }
        // Later pages count from the total of the first load, so rows added since do not shift
        // the offsets of older pages.
        if (page == 0) {
            pagedTotal = total;
        } else {
            total = pagedTotal;
        }
        // pages are counted back from the newest messages
        int offset = ((int) Math.ceil((float) total / pageSize) - page - 1) * pageSize;
        // A negative offset means every stored page is already loaded, and with no rows at all
        // page 0 is already at -20, so no query runs and an empty page is prepended.
        if (offset >= 0) {
            // Rows come oldest first within the page, so prepending the page keeps the whole list
            // in time order.
            Cursor cursor = database.rawQuery("SELECT * FROM LANShre_Msg WHERE isdel = 0 ORDER BY createTime ASC LIMIT ? OFFSET ?",
                    new String[]{String.valueOf(pageSize), String.valueOf(offset)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // Columns are read by position from SELECT *, so this relies on the
                        // table's column order, 19 columns in all.
                        String id = cursor.getString(0);
                        String content = cursor.getString(1);
                        int messageType = cursor.getInt(2);
                        int sent = cursor.getInt(3);
                        int origin = cursor.getInt(4);
                        String from = cursor.getString(5);
                        String to = cursor.getString(6);
                        long createTime = cursor.getLong(7);
                        int status = cursor.getInt(8);
                        int flags = cursor.getInt(9);
                        String filePath = cursor.getString(10);
                        long size = cursor.getLong(11);
                        int fileType = cursor.getInt(12);
                        String statusText = cursor.getString(13);
                        int marked = cursor.getInt(14);
                        int isVideo = cursor.getInt(15);
                        String duration = cursor.getString(16);
                        int isFolder = cursor.getInt(17);
                        cursor.getInt(18);
                        // messageType 1 becomes a plain Item, 2 a MediaItem, 3 a FileItem or
                        // FolderItem chosen by isFolder, and -1 a time divider. Any other value is
                        // dropped.
                        if (messageType == 1) {
                            Item item = new Item();
                            item.key = id;
                            item.path = content;
                            // Stored columns are kept in general Item fields: sent is 1 or 0, the
                            // origin column goes to progress, sender to folder, recipient to
                            // extra, status to mask and flags to state.
                            item.sent = sent == 1;
                            item.progress = origin;
                            item.folder = from;
                            item.extra = to;
                            item.date = new Date(createTime);
                            item.mask = status;
                            item.state = flags;
                            moreMessages.add(item);
                        } else if (messageType == 2) {
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.key = id;
                            mediaItem.path = content;
                            mediaItem.sent = sent == 1;
                            mediaItem.progress = origin;
                            mediaItem.folder = from;
                            mediaItem.extra = to;
                            mediaItem.date = new Date(createTime);
                            mediaItem.mask = status;
                            mediaItem.state = flags;
                            // Media and file rows also keep the file path in name, the file type
                            // in position, the status text in thumbPath and the marked flag in
                            // visible.
                            mediaItem.name = filePath;
                            mediaItem.size = size;
                            mediaItem.position = fileType;
                            mediaItem.thumbPath = statusText;
                            mediaItem.visible = marked == 1;
                            mediaItem.video = isVideo == 1;
                            mediaItem.duration = duration;
                            moreMessages.add(mediaItem);
                            // When matchesAnyFlag(2) holds, mask becomes 8 and thumbPath a fixed
                            // status text; otherwise, when matchesAnyFlag(4) holds and the file at
                            // name is gone, mask becomes 24 with another text. These changes stay
                            // in memory and are not written back.
                            if (mediaItem.matchesAnyFlag(2)) {
                                mediaItem.mask = 8;
                                mediaItem.thumbPath = "\u672a\u5b8c\u6210";
                            } else if (mediaItem.matchesAnyFlag(4)) {
                                File file = new File(mediaItem.name);
                                if (!file.exists()) {
                                    mediaItem.mask = 24;
                                    mediaItem.thumbPath = "\u6587\u4ef6\u5df2\u88ab\u5220\u9664";
                                }
                            }
                        } else if (messageType == 3) {
                            FileItem fileItem;
                            // A row with isFolder 1 is rebuilt as a FolderItem, any other value as
                            // a plain FileItem.
                            if (isFolder == 1) {
                                fileItem = new FolderItem();
                            } else {
                                fileItem = new FileItem();
                            }
                            fileItem.key = id;
                            fileItem.path = content;
                            fileItem.sent = sent == 1;
                            fileItem.progress = origin;
                            fileItem.folder = from;
                            fileItem.extra = to;
                            fileItem.date = new Date(createTime);
                            fileItem.mask = status;
                            fileItem.state = flags;
                            fileItem.name = filePath;
                            fileItem.size = size;
                            fileItem.position = fileType;
                            fileItem.thumbPath = statusText;
                            fileItem.visible = marked == 1;
                            moreMessages.add(fileItem);
                            if (fileItem.matchesAnyFlag(2)) {
                                fileItem.mask = 8;
                                fileItem.thumbPath = "\u672a\u5b8c\u6210";
                            } else if (fileItem.matchesAnyFlag(4)) {
                                File file = new File(fileItem.name);
                                if (!file.exists()) {
                                    fileItem.mask = 24;
                                    fileItem.thumbPath = "\u6587\u4ef6\u5df2\u88ab\u5220\u9664";
                                }
                            }
                        } else if (messageType == -1) {
                            EmptyItem emptyItem = new EmptyItem();
                            emptyItem.key = id;
                            emptyItem.date = new Date(createTime);
                            // A divider's tag comes from the recipient column, the key of the
                            // message it preceded.
                            emptyItem.tag = to;
                            moreMessages.add(emptyItem);
                        }
                    } catch (Exception e) {
                        // A failing row is logged and skipped, so one bad row drops only that
                        // message and the rest of the page still loads.
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
        // The older page goes in front of everything already shown.
        messages.addAll(0, moreMessages);
        adapter.notifyDataSetChanged();
        // Scrolling to the count of new items puts the formerly first item back at the top; on the
        // first load, or when nothing came back, the position is left alone.
        if (oldItemCount > 0 && !moreMessages.isEmpty()) {
            layoutManager.scrollToPositionWithOffset(moreMessages.size(), 0);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.chat_btn_send) {
            // A short tap sends the text with the third sendText argument false and no length
            // limit; a long press uses true and allows at most 700 characters.
            String inputContent = this.inputEdit.getText().toString();
            if (inputContent.isEmpty()) {
                ToastUtil.show(R.string.Input_cannot_be_empty);
                return;
            }
            Item item = new Item();
            item.key = LogUtil.newId();
            // The item is marked with sent false, folder holds this device's name and extra the
            // target name or the all-devices string.
            item.sent = false;
            item.path = inputContent;
            item.folder = LANService.instance.getDeviceName();
            item.extra = this.selectedDevice == null ?
                    getContext().getString(R.string.all_devices) :
                    this.selectedDevice.name;
            // The text is handed to the service before the item is shown and stored by addMessage.
            LANService.instance.sendText(this.selectedDevice, inputContent, false, "", true);
            addMessage(item, true);
            this.inputEdit.setText("");
            return;
        }
        if (viewId == R.id.chat_dev_select_tv) {
            DeviceSelectDialog deviceSelectDialog = new DeviceSelectDialog(getContext());
            // Opens the device picker; the listener gets this fragment and the value 1.
            deviceSelectDialog.listener = new ChatDialogListener(this,
                    1);
            deviceSelectDialog.show();
            return;
        }
        if (viewId == R.id.chat_recy) {
            ToastUtil.showText("test");
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onLongClick(View v) {
        // Returning false below leaves the press unconsumed, so the button's onClick still runs on
        // release; text over 700 characters then goes out through the short-tap path.
        if (v.getId() == R.id.chat_btn_send) {
            String inputText = this.inputEdit.getText().toString();
            if (inputText.isEmpty()) {
                ToastUtil.show(R.string.Input_cannot_be_empty);
                return false;
            }
            if (inputText.length() > 700) {
                ToastUtil.show(R.string.text_length_max_700);
                return false;
            }
            Item item = new Item();
            item.key = LogUtil.newId();
            item.sent = false;
            item.path = inputText;
            item.folder = LANService.instance.getDeviceName();
            item.extra = this.selectedDevice == null ?
                    getString(R.string.all_devices) :
                    this.selectedDevice.name;
            // Same steps as a short tap, but sendText gets true as its third argument.
            LANService.instance.sendText(this.selectedDevice, inputText, true, "", true);
            addMessage(item, true);
            this.inputEdit.setText("");
            return true;
        }
        // Long presses on other views are consumed without doing anything.
        return true;
    }

    @Override
    public void handleMessage(Message message) {
        // Incoming file offer: arg1 is the file count and obj the MessageEvent; the dialog cannot
        // be dismissed without an answer, which ScreenCallback handles.
        if (message.what == 1201) {
            MessageEvent event = (MessageEvent) message.obj;
            Device device = event.packet.sender;
            int fileCount = message.arg1;
            InfoDialog infoDialog = new InfoDialog(getContext(), R.style.AlertDialogTheme);
            infoDialog.setCancelable(false);
            infoDialog.tips = getString(R.string.accept_files);
            infoDialog.message = String.format(getString(R.string.accept_file_from_x), device.name, Integer.valueOf(fileCount));
            infoDialog.resultListener = new ScreenCallback(event);
            infoDialog.show();
        } else if (message.what == 1213) {
            // obj is an array holding the sending Device and the list of apps, whose size goes
            // into the dialog text.
            Object[] args = (Object[]) message.obj;
            Device device = (Device) args[0];
            List apps = (List) args[1];
            InfoDialog infoDialog = new InfoDialog(getContext(), R.style.AlertDialogTheme);
            infoDialog.setCancelable(false);
            infoDialog.tips = "APP\u66f4\u65b0\u8bf7\u6c42";
            infoDialog.message = String.format("\u662f\u5426\u540c\u610f%s\u7684\u83b7\u53d6\u7684%d\u4e2aAPP\u66f4\u65b0\u8bf7\u6c42", device.name, Integer.valueOf(apps.size()));
            infoDialog.resultListener = new ItemActionCallback(device, apps);
            infoDialog.show();
        } else if (message.what == 1202) {
            // A received batch is appended after a divider tagged with its first item's key, so
            // the list must hold at least one item; nothing in the batch is stored.
            List<Item> moreMessages = (List<Item>) message.obj;
            this.addTimeDivider(moreMessages.get(0).key, false);
            this.messages.addAll(moreMessages);
            this.adapter.notifyDataSetChanged();
            this.recyclerView.scrollToPosition(this.adapter.getItemCount() - 1);
        } else if (message.what == 1203) {
            FileItem fileItem = (FileItem) message.obj;
            // Progress is drawn straight on the visible holder; when the row is off screen the
            // adapter is told the item changed so it is rebound later.
            int position = this.adapter.findPosition(fileItem);
            FileMessageViewHolder fileHolder = (FileMessageViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
            if (fileHolder != null) {
                // The first progress update for a holder swaps the status text for the progress
                // bar.
                if (fileHolder.progressBar.getVisibility() == View.GONE) {
                    fileHolder.progressBar.setVisibility(View.VISIBLE);
                    fileHolder.statusView.setVisibility(View.GONE);
                    fileHolder.statusView.setTextColor(fileItem.sent ? this.leftInfoTextColor : this.rightInfoTextColor);
                }
                // The bar value comes from the item's order field.
                fileHolder.progressBar.setProgress(fileItem.order);
            } else {
                this.adapter.notifyItemChanged(position);
            }
        } else if (message.what == 1207) {
            FolderItem folderItem = (FolderItem) message.obj;
            int position = this.adapter.findPosition(folderItem);
            FileMessageViewHolder folderHolder = (FileMessageViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
            if (folderHolder != null) {
                // Only the folder row's text is updated in place, with the item's current path.
                folderHolder.contentText.setText(folderItem.path);
            } else {
                this.adapter.notifyItemChanged(position);
            }
        } else if (message.what == 1204) {
            // Transfer completion: obj is cast to FileItem below, so only file or folder items may
            // come with this code.
            Item item = (Item) message.obj;
            // When scanMedia is on, the media-scan broadcast targets the item's own file.
            if (AppConfig.scanMedia) {
                final Context context = getContext();
                final String path = ((FileItem) item).name;
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // Broadcasts a media scan for the file at the item's name so the system media
                // index picks it up.
                intent.setData(Uri.fromFile(new File(path)));
                context.sendBroadcast(intent);
            }
            FileItem fileItem = (FileItem) item;
            int position = this.adapter.findPosition(item);
            // findPosition gives -1 when the item is no longer listed. Only kinds 3 to 6 are refreshed.
            if (position != -1 && (fileItem.getKind() == 3 || fileItem.getKind() == 4 || fileItem.getKind() == 5 || fileItem.getKind() == 6)) {
                this.adapter.notifyItemChanged(position);
            }
        } else if (message.what == 1206) {
            // A single received item goes through addMessage, so unlike a batch it can be stored
            // and can trigger a notification.
            this.addMessage((Item) message.obj, true);
        } else if (message.what == 1209) {
            // obj holds a token and a time for a new web client; the agree and disagree answers go
            // to ItemActionCallback together with this fragment.
            String[] tokenAndTime = (String[]) message.obj;
            InfoDialog infoDialog = new InfoDialog(activity);
            infoDialog.tips = getString(R.string.new_web_client);
            infoDialog.message = getString(R.string.new_web_client_detail);
            infoDialog.cancelText = getString(R.string.disagree);
            infoDialog.confirmText = getString(R.string.agree);
            infoDialog.resultListener = new ItemActionCallback(this, tokenAndTime);
            infoDialog.show();
        }
    }

    /**
     * Deletes the one stored message whose id findIdByToUser returns for this recipient; when none
     * matches, nothing happens.
     */
    public void removeMessage(String toUser) {
        String id = dbHelper.findIdByToUser(toUser);
        if (id != null) {
            dbHelper.deleteMessage(id);
        }
    }

    /**
     * Returns the resolved colour of a theme attribute, or 0 when the theme does not define it.
     */
    public final int resolveThemeColor(int attr) {
        TypedValue typedValue = new TypedValue();
        return requireContext().getTheme().resolveAttribute(attr, typedValue, true) ? typedValue.data : 0;
    }
    /** One legacy people string per person (androidx NotificationCompatBuilder.getPeople). */
    private static List<String> getPeople(List<androidx.core.app.Person> people) {
        // Each person becomes its Uri when set, otherwise "name:" plus the name, otherwise an
        // empty string; a null list gives null.
        if (people == null) {
            return null;
        }
        List<String> result = new ArrayList<>(people.size());
        for (androidx.core.app.Person person : people) {
            if (person.getUri() != null) {
                result.add(person.getUri());
            } else if (person.getName() != null) {
                result.add("name:" + person.getName());
            } else {
                result.add("");
            }
        }
        return result;
    }

    /** Non-null action extras keyed by action index, or null if there are none (androidx NotificationCompatJellybean.buildActionExtrasMap). */
    private static SparseArray<Bundle> buildActionExtrasMap(List<Bundle> actionExtrasList) {
        // The map is created only when the first non-null bundle is found, so a list of nulls or
        // an empty list gives null, and callers then skip adding it.
        SparseArray<Bundle> actionExtrasMap = null;
        for (int i = 0, count = actionExtrasList.size(); i < count; i++) {
            Bundle actionExtras = actionExtrasList.get(i);
            if (actionExtras != null) {
                if (actionExtrasMap == null) {
                    actionExtrasMap = new SparseArray<>();
                }
                actionExtrasMap.put(i, actionExtras);
            }
        }
        return actionExtrasMap;
    }
}
