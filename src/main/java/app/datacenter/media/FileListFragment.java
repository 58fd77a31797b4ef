/*
 * Browses folders and files in a RecyclerView, listing each directory through
 * MediaLoader.listFiles with the hidden-file setting and the saved sort method. positionStack
 * holds scroll positions for the levels above the current directory. navigateUp pops one to
 * restore the parent's scroll, and a back press calls it while the stack is non-empty. When
 * AppConfig.rememberFilePath is set, saveLastPath stores the current path and stack as JSON and
 * onCreateView restores them. Item menus come from showFileMenu, whose option order
 * FileMenuClickListener relies on; deletions and storage choices go through ItemActionCallback.
 */
package app.datacenter.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexer;
import com.alibaba.fastjson.parser.JSONScanner;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.base.view.MLinearLayoutManager;

import adapter.FileAdapter;
import app.base.BaseFragment;
import app.config.AppConfig;
import app.datacenter.ScreenCallback;
import app.datacenter.ItemActionCallback;
import app.dialog.InfoDialog;
import app.dialog.StorageDialog;
import app.io.AppPreferences;
import app.io.DocumentPermissions;
import app.io.LogUtil;
import app.io.MediaLoader;
import app.io.TaskRunner;
import app.model.FileItem;
import app.model.FolderItem;
import app.ui.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileListFragment extends BaseFragment implements View.OnClickListener {

    public static final int FLAG_NONE;

    static {
        FLAG_NONE = 0;
    }

    public View rootView;
    public TextView pathText;
    public TextView storageText;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView fileRecycler;
    public LinearLayout storageSelector;
    public FileAdapter adapter;
    public MLinearLayoutManager layoutManager;

    /**
     * One scroll position per level; the last element is the row navigateUp restores when leaving
     * the current directory.
     */
    public final List<Integer> positionStack = new ArrayList<>();
    /**
     * Rows of the current directory; replaced only by a non-empty listing.
     */
    public List<FileItem> entries = new ArrayList<>();
    public final List<FileItem> selectedEntries = new LinkedList<>();
    /**
     * Directory of the last listing that had results; null until the first such listing.
     */
    public FileItem currentDir;
    public AppPreferences preferences;
    public DataCenterActivity activity;

    /**
     * Read in onCreateView and compared in onResume to pick up a changed setting.
     */
    public boolean showHiddenFiles = false;

    /**
     * An item of type 5 with size 0 only gets the zero-size toast. Otherwise the menu opens when
     * the type is 9 or the path in item.name is readable, and any other item gets the
     * cannot-be-read toast.
     */
    public static void showFileMenu(FileListFragment fragment, FileItem item) {
        int messageRes;
        if (item.getItemType() == 5 && item.size == 0L) {
            messageRes = R.string.file_size_is_zero;
        } else {
            if (item.getItemType() == 9 || new File(item.name).canRead()) {
                InfoDialog dialog = new InfoDialog(fragment.getContext(), R.style.AlertDialogTheme);
                dialog.tips = fragment.getString(R.string.please_select_operation);
                FileMenuClickListener listener;
                // type 6 offers a search entry instead of info and sharing links
                if (item.getItemType() == 6) {
                    dialog.items = new String[]{fragment.getString(R.string.send), fragment.getString(R.string.open),
                            fragment.getString(R.string.search), fragment.getString(R.string.delete),
                            fragment.getString(R.string.cancel)};
                    dialog.mode = 1;
                    // menuType 0 makes FileMenuClickListener read indexes against this five-entry
                    // list, where index 4 (cancel) does nothing.
                    listener = new FileMenuClickListener(fragment, item, 0);
                } else {
                    dialog.items = new String[]{fragment.getString(R.string.send), fragment.getString(R.string.open),
                            fragment.getString(R.string.info), fragment.getString(R.string.delete),
                            fragment.getString(R.string.generate_ipv6_sharing_link),
                            fragment.getString(R.string.generate_ipv4_sharing_link),
                            fragment.getString(R.string.cancel)};
                    dialog.mode = 1;
                    // menuType 1 matches this seven-entry list: indexes 4 and 5 are the two link
                    // entries, and 6 (cancel) does nothing.
                    listener = new FileMenuClickListener(fragment, item, 1);
                }
                dialog.itemListener = listener;
                dialog.show();
                return;
            }
            messageRes = R.string.file_cannot_be_read;
        }
        ToastUtil.show(messageRes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every call, even when the view is reused, so onResume can detect a later change.
        showHiddenFiles = App.instance.settings.prefs.getBoolean("show_hidden_files", false);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_child_file, container, false);
            preferences = App.instance.settings;
            pathText = rootView.findViewById(R.id.file_view_text);
            storageText = rootView.findViewById(R.id.file_view_select_storage_text);
            fileRecycler = rootView.findViewById(R.id.file_view_recy);
            storageSelector = rootView.findViewById(R.id.file_select_storage);
            swipeRefresh = rootView.findViewById(R.id.file_view_swip);
            swipeRefresh.setOnRefreshListener(new ScreenCallback(this));

            storageSelector.setOnClickListener(this);

            layoutManager = new MLinearLayoutManager(getContext());
            fileRecycler.setLayoutManager(layoutManager);
            adapter = new FileAdapter(this);
            adapter.listener = new FileFragmentCallback(this);
            fileRecycler.setAdapter(adapter);

            // Restores the last directory and the positions stack written by saveLastPath, only
            // when rememberFilePath. Otherwise browsing starts at the root.
            if (AppConfig.rememberFilePath) {
                String json = preferences.prefs.getString("last_file_path", "");
                ArrayList<Integer> positions = null;
                if (!LogUtil.isEmpty(json)) {
                    // The stored value has the form {"path": ..., "sign": [positions]}, as written
                    // by saveLastPath.
                    JSONObject jsonValue = JSON.parseObject(json);
                    String path = jsonValue.getString("path");
                    String signsJson = jsonValue.getString("sign");
                    if (signsJson != null) {
                        // decode the saved scroll positions
                        ParserConfig config = ParserConfig.global;
                        JSONScanner lexer = new JSONScanner(signsJson, JSON.DEFAULT_PARSER_FEATURE);
                        DefaultJSONParser parser = new DefaultJSONParser(lexer, config);
                        JSONLexer reader = parser.lexer;
                        // A literal null or blank sign value leaves positions null; any other
                        // value is parsed as an array of Integer.
                        int token = reader.token();
                        if (token == JSONToken.NULL) {
                            reader.nextToken();
                        } else if (token != JSONToken.EOF || !reader.isBlankInput()) {
                            positions = new ArrayList<>();
                            parser.parseArray(Integer.class, positions, null);
                            parser.handleResovleTask(positions);
                        }
                        parser.close();
                    }
                    // Example: a saved {"path":"/a/b","sign":[3,15]} gives positionStack [3, 15]
                    // and a listing of /a/b, so two back presses climb to /a and then /, restoring
                    // rows 15 and 3.
                    positionStack.addAll(positions);
                    FileItem item = new FileItem();
                    item.name = path;
                    loadDirectory(item);
                } else {
                    // With no saved value, browsing starts at DocumentPermissions.ROOT_PATH, the
                    // folder loadDirectory uses for null.
                    loadDirectory(null);
                }
            } else {
                loadDirectory(null);
            }
        }

        // As in the app list, a view that is still attached must be detached before the container
        // adds it.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean showHidden = App.instance.settings.prefs.getBoolean("show_hidden_files", false);
        // Relists the current directory only when the setting changed since it was last read.
        if (showHidden != showHiddenFiles) {
            showHiddenFiles = showHidden;
            loadDirectory(currentDir);
        }
    }

    @Override
    public void onReset() {
        // isAdded keeps the adapter from being touched while detached.
        if (!selectedEntries.isEmpty() && isAdded()) {
            selectedEntries.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Message code 1211 relists the current directory in place.
        if (msg.what == 1211) {
            loadDirectory(currentDir);
        }
    }

    /**
     * Only asks for confirmation. The list is handed to ItemActionCallback, which acts on the dialog's
     * result.
     */
    public final void confirmDelete(List<FileItem> itemsToDelete) {
        InfoDialog dialog = new InfoDialog(activity);
        dialog.tips = getString(R.string.warning);
        dialog.message = getString(R.string.file_deletion_is_irreversible);
        dialog.resultListener = new ItemActionCallback(this, itemsToDelete);
        dialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void loadDirectory(FileItem dir) {
        // A null dir means the storage root.
        if (dir == null) {
            dir = new FolderItem();
            dir.name = DocumentPermissions.ROOT_PATH;
        }

        try {
            List<FileItem> files = MediaLoader.listFiles(dir, showHiddenFiles, preferences.prefs
                    .getInt("file_sort_method", 0), activity);

            // An empty listing leaves entries, currentDir and the path text unchanged, so the
            // screen stays on the previous directory.
            if (!files.isEmpty()) {
                entries = files;
                adapter.notifyDataSetChanged();
                currentDir = dir;
                pathText.setText(dir.name);
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the listing is shown as a toast and logged, and the previous
            // directory stays on screen.
            e.printStackTrace();
            ToastUtil.showText(e.getMessage());
            LogUtil.error("error", e);
        }

    }

    /**
     * Stores the given path together with the current positionStack, so callers must save after
     * changing the stack. Example: dir /a with stack [3] stores {"path":"/a","sign":[3]}.
     */
    public final void saveLastPath(FileItem dir) {
        if (!AppConfig.rememberFilePath) {
            return;
        }
        JSONObject jsonValue = new JSONObject();
        jsonValue.put("path", dir.name);
        jsonValue.put("sign", positionStack);
        String json = jsonValue.toJSONString();
        SharedPreferences.Editor editor = preferences.prefs.edit();
        editor.putString("last_file_path", json);
        editor.apply();
    }

    public final void navigateUp() {
        FileItem parentDir = new FolderItem();
        // File.getParent drops the last path segment, so /a/b becomes /a.
        parentDir.name = new File(currentDir.name).getParent();
        loadDirectory(parentDir);
        // Scrolls before popping because the saved position is the stack's last element; offset 0
        // puts that row at the top.
        layoutManager.scrollToPositionWithOffset(positionStack.get(positionStack.size() - 1), 0);
        positionStack.remove(positionStack.size() - 1);
        // Focus is requested later by ScrollFocusTask, after a short wait, so the new rows are
        // laid out first.
        TaskRunner.execute(new ScrollFocusTask(this, 0), false);
        // Saved after the pop so the stored stack matches the parent's depth.
        saveLastPath(parentDir);
    }

    @Override
    public void onClick(View v) {
        if (R.id.file_select_storage == v.getId()) {
            StorageDialog dialog = new StorageDialog(activity);
            // ItemActionCallback receives the storage picked in the dialog.
            dialog.listener = new ItemActionCallback(this, dialog);
            dialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Cast fails for any host other than DataCenterActivity.
        activity = (DataCenterActivity) context;
        super.onAttach(context);
    }

    @Override
    public boolean consumesBackPress() {
        // With an empty stack the back press is left to the activity.
        if (!positionStack.isEmpty()) {
            navigateUp();
            return true;
        }
        return false;
    }

}
