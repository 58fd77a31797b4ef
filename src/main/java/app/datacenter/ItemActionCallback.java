/*
 * Serves as one callback for many dialogs and menus. The constructor chosen sets mode, and the
 * untyped target and arg fields hold what that mode needs. Every handler switches on mode and
 * casts target and arg back to the types its constructor took. onResult handles yes/no answers for
 * the privacy dialog, a cross-thread wait, sending files to a device, approving a chat token and
 * deleting files. onItemClick handles list choices: copying device details, app, track and
 * media-file actions, and picking a folder to sync. onMenuItemClick, onInputChanged and
 * onDeviceSelected each serve one mode. Constructor and mode must match, or the cast in the
 * handler fails.
 */
package app.datacenter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.DocumentsContract;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.config.AppConfig;
import app.datacenter.media.AppListFragment;
import app.datacenter.media.FileListFragment;
import app.datacenter.media.MediaFileFragment;
import app.datacenter.media.TrackListCallback;
import app.datacenter.media.PhotoFolderCallback;
import app.datacenter.media.PhotoFragment;
import app.datacenter2.ChatFragment;
import app.datacenter2.FilesFragment;
import app.device.Device;
import app.entity.FileSyncEntry;
import app.dialog.DeviceSelectDialog;
import app.dialog.InfoDialog;
import app.dialog.InputDialog;
import app.dialog.PrivacyDialog;
import app.dialog.PropertiesDialog;
import app.dialog.StorageDialog;
import app.document.DocumentRef;
import app.document.SafDocument;
import app.io.AppUtils;
import app.io.FileCopyTask;
import app.io.FileUtils;
import app.io.LogUtil;
import app.io.AppPreferences;
import app.io.TaskRunner;
import app.base.BackgroundTask;
import app.media.MediaFolder;
import app.model.AudioItem;
import app.model.FileItem;
import app.model.Item;
import app.model.ApkItem;
import app.model.UriItem;
import app.lan.net.FileSender;
import app.ui.ToastUtil;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.HelloActivity;
import com.valdavex.lanshare.service.LANService;
import com.valdavex.lanshare.service.MusicService;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ItemActionCallback implements
        PrivacyDialog.PrivacyListener,
        InfoDialog.ItemClickListener,
        InfoDialog.ResultListener,
        PopupMenu.OnMenuItemClickListener,
        StorageDialog.StorageListener,
        InputDialog.InputListener,
        DeviceSelectDialog.DeviceSelectCallback {

    /** Menu id of "cancel" on a chat row still transferring. */
    public static final int MENU_CANCEL_TRANSFER = 778;
    /**
     * Set only by the constructors: 0 privacy, 1 latch, 2 clipboard, 3 send, 4 chat token, 5 chat
     * menu, 6 app menu, 7 storage, 8 search, 9 delete, 10 sync device, 11 folder menu, 12 track
     * menu, 13 media-file menu.
     */
    public final int mode;
    public final Object target;
    public final Object arg;

    /**
     * Every mode not listed in this switch falls to the default branch, which treats target as a
     * FileListFragment and arg as the items to delete.
     */
    @Override
    public void onResult(boolean isConfirm) {
        switch (this.mode) {
            case 0 -> {
                HelloActivity helloActivity = ((HelloActivity) this.target);
                PrivacyDialog privacyDialog = (PrivacyDialog) this.arg;
                AppPreferences settings = App.instance.settings;
                if (isConfirm) {
                    SharedPreferences.Editor editor = settings.prefs.edit();
                    editor.putBoolean("privacy_agree", true);
                    editor.apply();
                    // The version is written through a second editor and apply, separately from
                    // the agreement flag.
                    SharedPreferences.Editor versionEditor = settings.prefs.edit();
                    versionEditor.putInt("privacy_version", 1);
                    versionEditor.apply();
                    privacyDialog.dismiss();
                    // On agreement the startup flow goes on to the storage permission check. On
                    // refusal the activity finishes and the app does not continue.
                    helloActivity.checkStoragePermission();
                } else {
                    SharedPreferences.Editor editor = settings.prefs.edit();
                    editor.putBoolean("privacy_agree", false);
                    editor.apply();
                    privacyDialog.dismiss();
                    helloActivity.finish();
                }
            }
            case 1 -> {
                AtomicBoolean result = (AtomicBoolean) this.target;
                CountDownLatch latch = (CountDownLatch) this.arg;
                // The result is set before countDown. A thread waiting on the latch therefore
                // reads the user's answer as soon as await returns.
                result.set(isConfirm);
                latch.countDown();
            }
            case 3 -> {
                Device device = (Device) this.target;
                List mediaItems = (List) this.arg;

                // Nothing is sent when the user cancels. On confirm, the device manager resolves
                // the local device for the target before the files go out.
                if (isConfirm) {
                    LANService service = LANService.instance;
                    service.sendFiles(service.deviceManager.localDeviceFor(device), device, mediaItems);
                }
            }
            case 4 -> {
                ChatFragment chatFragment = ((ChatFragment) this.target);
                String[] tokenAndTime = (String[]) this.arg;
                if (isConfirm) {
                    SQLiteOpenHelper dbHelper = chatFragment.tokenHelper;
                    String senderId = tokenAndTime[0];
                    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("pass", Integer.valueOf(1));
                    writableDatabase.update("token", values, "", new String[]{String.valueOf(senderId)});
                }
            }
            // Items are deleted one at a time. A failed document delete shows a toast and skips to
            // the next item. A failed plain-file delete ends the whole loop, so later items are
            // left untouched.
            default -> {
                FileListFragment fileListFragment = ((FileListFragment) this.target);
                List<FileItem> selectItems = (List<FileItem>) this.arg;
                if (isConfirm) {
                    for (FileItem item : selectItems) {
                        if (item instanceof UriItem) {
                            UriItem uriItem = (UriItem) item;
                            // An item with a content Uri is deleted through the Storage Access
                            // Framework. Any other item is deleted as a file path taken from
                            // item.name.
                            DocumentRef document = DocumentRef.fromUri(fileListFragment.getContext(), uriItem.uri);
                            if (document == null) {
                                ToastUtil.show(R.string.file_deletion_failed);
                                continue;
                            }
                            SafDocument safDocument = (SafDocument) document;
                            boolean deleted = false;
                            try {
                                deleted = DocumentsContract.deleteDocument(safDocument.context.getContentResolver(), safDocument.uri);
                            } catch (Exception ignored) {
                                // treated as a failed deletion below
                            }
                            if (!deleted) {
                                ToastUtil.show(R.string.file_deletion_failed);
                                continue;
                            }
                        } else if (!FileUtils.deleteRecursively(new File(item.name))) {
                            ToastUtil.showText(fileListFragment.getString(R.string.file_deletion_failed_operation_terminated) + item.path);
                            return;
                        }
                        // The directory is reloaded after each deleted item, so the list is
                        // refreshed once per item.
                        fileListFragment.loadDirectory(fileListFragment.currentDir);
                        ToastUtil.show(R.string.file_deletion_successful);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        switch (this.mode) {
            case 2: {
                ClipboardManager clipboard = (ClipboardManager) this.target;
                Device device = (Device) this.arg;
                // 0: IP, 1: name, 2: address as URL, 3: full device description
                String copyText;
                if (position != 0) {
                    if (position != 1) {
                        StringBuilder builder;
                        if (position != 2) {
                            if (position != 3) {
                                // Any position above 3 returns without touching the clipboard.
                                return;
                            }
                            builder = new StringBuilder("").append(device.name).append("\n").append("").append(device.version).append("").append("")
                                    .append(device.type == 1 ? "" : "").append("\n").append("").append(device.address).append("\n").append("");
                        } else {
                            builder = new StringBuilder("http://");
                        }
                        copyText = builder.append(device.address).append(":").append(device.port).toString();
                    } else {
                        copyText = device.name;
                    }
                } else {
                    copyText = device.address;
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("text", copyText));
            }
            break;
            case 6: {
                AppListFragment appListFragment = ((AppListFragment) this.target);
                ApkItem item = (ApkItem) this.arg;
                switch (position) {
                    case 0:
                        appListFragment.activity.selectItem(item);
                        break;
                    case 1:
                        // Copies the app's file from item.name into the save folder under
                        // item.path. The task runs with 0 as its only argument.
                        new FileCopyTask(appListFragment.getContext(), item.name, AppConfig.saveDir + "" + item.path)
                                .execute(new Integer[]{0});
                        break;
                    case 2:
                        new PropertiesDialog(appListFragment.getContext(), item.name).show();
                        break;
                    case 3: {
                        Context context = appListFragment.getContext();
                        // An app with no launcher activity has no launch intent.
                        Intent launch = context.getPackageManager().getLaunchIntentForPackage(item.packageName);
                        if (launch != null) {
                            context.startActivity(launch);
                        }
                        break;
                    }
                    case 4:
                        FileUtils.uninstallApp(appListFragment.getContext(), item.packageName);
                        break;
                    case 5:
                        // Positions 5 and 6 open the same dialog, with false and true as the first
                        // argument.
                        AppUtils.showValidDaysDialog(false, item, appListFragment.getContext());
                        break;
                    case 6:
                        AppUtils.showValidDaysDialog(true, item, appListFragment.getContext());
                        break;
                    default:
                        break;
                }
            }
            break;
            case 11:
                // Only the first folder menu entry does anything. It opens a single-choice device
                // picker whose callback is a mode 10 instance, which leads to onDeviceSelected.
                if (position == 0) {
                    PhotoFolderCallback folderCallback = (PhotoFolderCallback) this.target;
                    MediaFolder folder = (MediaFolder) this.arg;
                    PhotoFragment photoFragment = folderCallback.fragment;
                    DeviceSelectDialog dialog = new DeviceSelectDialog(photoFragment.getContext());
                    dialog.setTitle(photoFragment.getString(R.string.select_device_to_receive));
                    dialog.multiSelect = false;
                    dialog.listener = new ItemActionCallback(photoFragment, folder);
                    dialog.show();
                }
                break;
            case 12: {
                TrackListCallback trackCallback = (TrackListCallback) this.target;
                AudioItem item = (AudioItem) this.arg;
                if (position == 0) {
                    trackCallback.fragment.activity.selectItem(item);
                } else if (position == 1) {
                    // item.name is used as the file path, both for opening the track and for its
                    // properties. The cast needs the fragment's context to be an Activity.
                    FileUtils.openFile((Activity) trackCallback.fragment.getContext(), new File(item.name));
                } else if (position == 2) {
                    new PropertiesDialog(trackCallback.fragment.getContext(), item.name).show();
                } else if (position == 3) {
                    // The path goes to MusicService in the "musicFilePath" extra, and the service
                    // is started with startService.
                    Intent intent = new Intent(trackCallback.fragment.activity, MusicService.class);
                    intent.putExtra("musicFilePath", item.name);
                    trackCallback.fragment.activity.startService(intent);
                } else if (position == 4) {
                    AppUtils.showValidDaysDialog(false, item, trackCallback.fragment.getContext());
                } else if (position == 5) {
                    AppUtils.showValidDaysDialog(true, item, trackCallback.fragment.getContext());
                }
            }
            break;
            // Reached for mode 13. Positions 2 and 3 cast the item to ApkItem, so they work only
            // when the row is an app package.
            default: {
                MediaFileFragment mediaFileFragment = (MediaFileFragment) this.target;
                FileItem item = (FileItem) this.arg;
                if (position == 0) {
                    mediaFileFragment.activity.selectItem(item);
                } else if (position == 1) {
                    new FileCopyTask(mediaFileFragment.getContext(), item.name, AppConfig.saveDir + "" + item.path)
                            .execute(new Integer[]{0});
                } else if (position == 2) {
                    Context context = mediaFileFragment.getContext();
                    Intent launch = context.getPackageManager()
                            .getLaunchIntentForPackage(((ApkItem) item).packageName);
                    if (launch != null) {
                        context.startActivity(launch);
                    }
                } else if (position == 3) {
                    FileUtils.uninstallApp(mediaFileFragment.getContext(), ((ApkItem) item).packageName);
                } else if (position == 4) {
                    AppUtils.showValidDaysDialog(false, item, mediaFileFragment.getContext());
                } else if (position == 5) {
                    AppUtils.showValidDaysDialog(true, item, mediaFileFragment.getContext());
                }
            }
            break;
        }
    }

    /**
     * Returns true for the handled ids and false for any other, which leaves the event to other
     * handlers.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Mode 5: the long-press menu of a chat row (recy_menu, plus 777 on file rows)
        ChatFragment chatFragment = (ChatFragment) this.target;
        Item item = (Item) this.arg;
        int id = menuItem.getItemId();
        if (id == 777) {
            // The flag is flipped on the item itself. Only its row is redrawn, and only if the
            // adapter still finds it.
            item.enabled = !item.enabled;
            int position = chatFragment.adapter.findPosition(item);
            if (position != -1) {
                chatFragment.adapter.notifyItemChanged(position);
            }
        } else if (id == MENU_CANCEL_TRANSFER) {
            // The transfer task for the file item is handed to TaskRunner.
            TaskRunner.execute(new TaskRunnable((FileItem) item), false);
        } else if (id == R.id.menu_copy) {
            ClipboardManager clipboard = (ClipboardManager) chatFragment.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", item.path));
        } else if (id == R.id.menu_select) {
            item.selected = true;
            chatFragment.adapter.setSelectMode(true);
        } else if (id == R.id.menu_delete) {
            // The message is removed from the in-memory list and from storage, and the whole list
            // is redrawn because later positions shift.
            chatFragment.messages.remove(item);
            chatFragment.deleteMessages(Collections.singletonList(item));
            chatFragment.adapter.notifyDataSetChanged();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onInputChanged(boolean isConfirm, String text) {
        // A cancelled input does nothing.
        if (!isConfirm) return;
        FileListFragment fileListFragment = ((FileListFragment) this.target);
        String parent = (String) this.arg;
        FilesFragment filesFragment = fileListFragment.activity.filesFragment;
        // currentPage is set before tab 4 is selected, and then the search page opens under the
        // parent folder with the typed text. getTabAt can return null, so the select step is
        // guarded.
        filesFragment.currentPage = 4;
        TabLayout.Tab tab = filesFragment.tabLayout.getTabAt(4);
        if (tab != null) {
            tab.select();
        }
        filesFragment.searchFragment.open(true, new File(parent), text);
    }

    @Override
    public void onDeviceSelected(Device device) {
        PhotoFragment photoFragment = (PhotoFragment) this.target;
        MediaFolder folder = (MediaFolder) this.arg;
        String folderPath = folder.path;
        Cursor cursor = photoFragment.syncDbHelper.getWritableDatabase()
                .rawQuery("select * from file_sync_table where device_id = ?1", new String[]{String.valueOf(device.id)});
        FileSyncEntry entry;
        if (cursor != null && cursor.moveToNext()) {
            entry = new FileSyncEntry();
            entry.deviceId = cursor.getString(0);
            entry.deviceName = cursor.getString(1);
            entry.folderPath = cursor.getString(2);
            entry.createTime = cursor.getLong(3);
            entry.name = cursor.getString(4);
        } else {
            entry = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        // A new task is stamped with the current time. An existing one keeps its old create time
        // and device id, its row is deleted and inserted again below, and the user is told the
        // task already existed.
        if (entry == null) {
            entry = new FileSyncEntry();
            entry.createTime = new Date().getTime();
            entry.deviceId = String.valueOf(device.id);
        } else {
            photoFragment.syncDbHelper.getWritableDatabase()
                    .execSQL("delete from file_sync_table where device_id = ?1", new Object[]{device.id});
            ToastUtil.showText(photoFragment.getString(R.string.media_sync_task_already_exists));
        }
        // start watching media the first time a sync task is created
        if (!AppConfig.mediaSyncEnabled && !photoFragment.preferences.prefs.getBoolean("media_sync", false)) {
            LANService.instance.mediaObserver.start();
            PreferenceUtil.saveBoolean(photoFragment.preferences.prefs, "media_sync", true);
            AppConfig.mediaSyncEnabled = true;
        }
        entry.deviceName = device.name;
        entry.folderPath = folderPath;
        entry.name = folder.name;
        // A failed insert is only logged. The folder is still sent below.
        try {
            SQLiteDatabase writableDatabase = photoFragment.syncDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("device_id", entry.deviceId);
            values.put("device_name", entry.deviceName);
            values.put("folder_path", entry.folderPath);
            values.put("create_time", Long.valueOf(entry.createTime));
            values.put("name", entry.name);
            writableDatabase.insert("file_sync_table", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("error", e);
        }
        // The folder's items are copied before the background send, so the task works on its own
        // list.
        List items = AppUtils.copyItems(folder.items);
        FileSender fileSender = LANService.instance.fileSender;
        TaskRunner.execute(new BackgroundTask(fileSender, device, items), false);
        ToastUtil.showText(photoFragment.getString(R.string.sync_function_set_up_successfully));
    }

    /**
     * Each constructor fixes the mode and the types that target and arg will be cast back to by
     * the handlers.
     */
    public ItemActionCallback(ClipboardManager target, Device device) {
        this.mode = 2;
        this.target = target;
        this.arg = device;
    }

    public ItemActionCallback(HelloActivity helloActivity, PrivacyDialog privacyDialog) {
        this.mode = 0;
        this.target = helloActivity;
        this.arg = privacyDialog;
    }

    public ItemActionCallback(AtomicBoolean target, CountDownLatch latch) {
        this.mode = 1;
        this.target = target;
        this.arg = latch;
    }

    public ItemActionCallback(ChatFragment chatFragment, Item item) {
        this.mode = 5;
        this.target = chatFragment;
        this.arg = item;
    }

    public ItemActionCallback(ChatFragment chatFragment, String[] tokenAndTime) {
        this.mode = 4;
        this.target = chatFragment;
        this.arg = tokenAndTime;
    }

    public ItemActionCallback(AppListFragment appListFragment, ApkItem item) {
        this.mode = 6;
        this.target = appListFragment;
        this.arg = item;
    }

    /**
     * Mode 8 is served by onInputChanged, and arg is the folder path the search starts from.
     */
    public ItemActionCallback(FileListFragment fragment, String parent) {
        mode = 8;
        this.target = fragment;
        this.arg = parent;
    }

    public ItemActionCallback(FileListFragment fragment, List selectItems) {
        mode = 9;
        this.target = fragment;
        this.arg = selectItems;
    }

    /**
     * Mode 7 stores the storage dialog. None of the shown handlers has a mode 7 case.
     */
    public ItemActionCallback(FileListFragment fileListFragment, StorageDialog storageDialog) {
        mode = 7;
        this.target = fileListFragment;
        this.arg = storageDialog;
    }

    /**
     * Mode 10 is served by onDeviceSelected, which syncs this folder to the device picked.
     */
    public ItemActionCallback(PhotoFragment photoFragment, MediaFolder folder) {
        this.mode = 10;
        this.target = photoFragment;
        this.arg = folder;
    }

    public ItemActionCallback(PhotoFolderCallback folderCallback, MediaFolder folder) {
        this.mode = 11;
        this.target = folderCallback;
        this.arg = folder;
    }

    public ItemActionCallback(TrackListCallback trackCallback, AudioItem item) {
        this.mode = 12;
        this.target = trackCallback;
        this.arg = item;
    }

    public ItemActionCallback(MediaFileFragment mediaFileFragment, FileItem item) {
        this.mode = 13;
        this.target = mediaFileFragment;
        this.arg = item;
    }

    /**
     * Mode 3: on confirm, onResult sends these items to the device.
     */
    public ItemActionCallback(Device device, List mediaItems) {
        this.mode = 3;
        this.target = device;
        this.arg = mediaItems;
    }
}
