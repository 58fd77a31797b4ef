package com.valdavex.lanshare.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseActivity;
import app.base.BaseFragment;
import app.datacenter.media.AppListFragment;
import app.datacenter2.ChatFragment;
import app.datacenter2.FilesFragment;
import app.model.FileItem;
import app.model.Item;

/** Main screen: the chat page, the files pages (apps, photos, music, files, search) and the selection bar. */
public class DataCenterActivity extends BaseActivity {
    /** The chat page. */
    public static BaseFragment messages;
    /** The files pages. */
    public FilesFragment homeFragment;

    /** Web address shown with the QR code. */
    public String address;
    public TextView addressView;
    public View bottomBar;
    public TextView selectedCountView;

    public boolean appPageSelected;
    public boolean filePageSelected;
    public boolean searchPageSelected;
    public boolean selectMode;

    /** Items picked on the files pages for sending. */
    public final List<Item> selectedItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messages = new ChatFragment();
        homeFragment = new FilesFragment();
    }

    /** Overflow menu of the main screen (DataCenterMenuListener); its items come with the main layout. */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /** Hands a message (codes 1201-1213) to the chat page and the files pages; call on the main thread. */
    public void sendMessage(Message msg) {
        messages.handleMessage(msg);
        homeFragment.handleMessage(msg);
    }

    /** Adds an item to the selection; false if it is already selected. */
    public boolean selectItem(Item item) {
        if (selectedItems.contains(item)) {
            return false;
        }
        selectedItems.add(item);
        updateSelectedCount(selectedItems.size());
        return true;
    }

    public void updateSelectedCount(int count) {
        selectedCountView.setText(String.valueOf(count));
    }

    /** "Send" on a file row: the file joins the selection, as "send" does on the app list. */
    public void sendFile(FileItem item) {
        selectItem(item);
    }

    /** Redraws the app page from the app cache once it was reloaded (TaskRunnable type 7); any thread. */
    public void refresh() {
        mainHandler.post(() -> ((AppListFragment) homeFragment.fragments.get(0)).reloadApps(false));
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }
}
