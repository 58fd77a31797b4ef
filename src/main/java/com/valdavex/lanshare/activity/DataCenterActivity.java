/*
 * Hosts the two-page pager (chat and files) with its tab bar, and is the hub other classes call
 * back into. Pages are reached through sendMessage, the selection through selectItem and
 * clearSelection, and the address through refreshAddress. onCreate must run before any of these,
 * because it creates the pages and finds the views. Starting LANService is asynchronous, so
 * refreshAddress polls until LANService.instance appears. The settings screen is started for a
 * result, so a port change can restart the service.
 */
package com.valdavex.lanshare.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.TabPagerAdapter;
import app.base.BaseActivity;
import app.base.BaseFragment;
import app.config.AppConfig;
import app.datacenter.DataCenterMenuListener;
import app.datacenter.DataCenterTask;
import app.datacenter.PayloadTask;
import app.datacenter.ScreenCallback;
import app.datacenter.QrToggleListener;
import app.datacenter.ResponseHandler;
import app.datacenter.SortMethodCallback;
import app.datacenter.media.AppListFragment;
import app.datacenter2.ChatDialogListener;
import app.datacenter2.ChatFragment;
import app.datacenter2.FilesFragment;
import app.device.Device;
import app.dialog.DeviceActionDialog;
import app.dialog.DeviceSelectDialog;
import app.dialog.InfoDialog;
import app.io.MiscUtils;
import app.io.TaskRunner;
import app.model.Item;

/**
 * Main screen: the chat page, the files pages (apps, photos, music, files, search), the selection
 * bar, the address panel with its QR code and the menu. It starts LANService, whose messages it
 * hands to the pages.
 */
public class DataCenterActivity extends BaseActivity implements View.OnClickListener, DeviceSelectDialog.DeviceSelectCallback {
    /**
     * Request code of the settings screen; onActivityResult matches on it.
     */
    public static final int REQUEST_SETTINGS = 1;

    /** The chat page. */
    public static ChatFragment chatFragment;
    /** The files pages. */
    public FilesFragment filesFragment;

    /** Web address shown with the QR code. */
    public String address;
    /** The IPv4 web address (top bar). */
    public TextView addressView;
    /** The page tabs; hidden while the chat input has focus. */
    public TabLayout bottomBar;
    public View selectionBar;
    public TextView selectedCountView;
    public ViewPager pager;
    public View addressPanel;
    public ImageView qrImage;
    public TextView qrAddressView;
    public CheckBox ipv6Check;

    public boolean appPageSelected;
    public boolean filePageSelected;
    public boolean searchPageSelected;
    public boolean selectMode;

    /** Items picked on the files pages for sending. */
    public final List<Item> selectedItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_center);
        chatFragment = new ChatFragment();
        filesFragment = new FilesFragment();

        // Views are looked up once here; the public fields let listener and task classes reach
        // them.
        addressView = findViewById(R.id.dc_address);
        bottomBar = findViewById(R.id.dc_tabs);
        selectionBar = findViewById(R.id.dc_selection_bar);
        selectedCountView = findViewById(R.id.dc_selected_count);
        pager = findViewById(R.id.dc_pager);
        addressPanel = findViewById(R.id.dc_address_panel);
        qrImage = findViewById(R.id.dc_qr_code);
        qrAddressView = findViewById(R.id.dc_qr_address);
        ipv6Check = findViewById(R.id.dc_qr_ipv6);

        // Titles and pages are paired by index: page 0 is chat and page 1 is files, which
        // currentPage relies on.
        String[] titles = {getString(R.string.chat), getString(R.string.file)};
        List<Fragment> pages = Arrays.asList(chatFragment, filesFragment);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), titles, pages));
        // The tab bar takes its tabs and titles from the pager's adapter.
        bottomBar.setupWithViewPager(pager);

        findViewById(R.id.dc_menu).setOnClickListener(this);
        addressView.setOnClickListener(this);
        findViewById(R.id.dc_clear_selection).setOnClickListener(this);
        findViewById(R.id.dc_send_selection).setOnClickListener(this);
        // The IPv6 switch redraws the QR through QrToggleListener; refreshAddress leaves the QR
        // alone while the switch is checked.
        ipv6Check.setOnCheckedChangeListener(new QrToggleListener(this, qrImage, qrAddressView));

        Intent service = new Intent(this, LANService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a service started this way must be started with
            // startForegroundService.
            startForegroundService(service);
        } else {
            startService(service);
        }
        // Fills the app and music caches the files pages read
        TaskRunner.execute(new DataCenterTask(this, 0), false);
        TaskRunner.execute(new DataCenterTask(this, 2), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the shown address follows the current local
        // device.
        refreshAddress();
    }

    /** Shows this device's web address, http://ip:tcpPort, once LANService runs. */
    public void refreshAddress() {
        LANService service = LANService.instance;
        // Re-posts itself every 500 ms until the service exists, with no retry limit.
        if (service == null) {
            // The service is created after this screen; look again shortly
            mainHandler.postDelayed(this::refreshAddress, 500);
            return;
        }
        Device local = service.deviceManager.getLocalDevice();
        if (local == null) {
            // Without a local device there is no address; the QR keeps whatever image it had.
            addressView.setText(R.string.failed_to_get_ip);
            return;
        }
        address = "http://" + local.address + ":" + AppConfig.tcpPort;
        addressView.setText(address);
        // While IPv6 is checked the QR panel is left to QrToggleListener, and only the top bar
        // gets this address.
        if (!ipv6Check.isChecked()) {
            qrAddressView.setText(address);
            qrImage.setImageBitmap(MiscUtils.createQrCode(address, 800, 800));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dc_menu) {
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.data_center_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new DataCenterMenuListener(this));
            popup.show();
        } else if (id == R.id.dc_address) {
            toggleAddressPanel();
        } else if (id == R.id.dc_clear_selection) {
            clearSelection();
        } else if (id == R.id.dc_send_selection) {
            DeviceSelectDialog dialog = new DeviceSelectDialog(this);
            dialog.setTitle(getString(R.string.select_device_to_receive));
            // The chosen device comes back through onDeviceSelected, because the listener is this
            // screen.
            dialog.showAllDevices = false;
            dialog.listener = this;
            dialog.show();
        }
    }

    public void toggleAddressPanel() {
        // A second tap hides the panel. Opening it refreshes the address first, so the QR is
        // current when shown.
        if (addressPanel.getVisibility() == View.VISIBLE) {
            addressPanel.setVisibility(View.GONE);
            return;
        }
        refreshAddress();
        addressPanel.setVisibility(View.VISIBLE);
    }

    /** Overflow menu of the main screen (DataCenterMenuListener). */
    public boolean onMenuItemClick(MenuItem item) {
        // Every branch, including an unknown id, ends in return true, so the popup treats each
        // click as handled.
        int id = item.getItemId();
        if (id == R.id.menu_address) {
            toggleAddressPanel();
        } else if (id == R.id.menu_qr_code) {
            startActivity(new Intent(this, DeviceQrCodeActivity.class));
        } else if (id == R.id.menu_sort) {
            // The stored index matches the label order below: 0 size, 1 name, 2 time. The dialog
            // preselects that row, and SortMethodCallback also receives it.
            int current = settings.prefs.getInt("file_sort_method", 0);
            InfoDialog dialog = new InfoDialog(this);
            dialog.mode = 2;
            dialog.items = new String[]{getString(R.string.sort_by_size), getString(R.string.sort_by_name), getString(R.string.sort_by_time)};
            dialog.selectedIndex = current;
            dialog.selectionListener = new SortMethodCallback(this, current);
            dialog.show();
        } else if (id == R.id.menu_drawing) {
            startActivity(new Intent(this, DrawingActivity.class));
        } else if (id == R.id.menu_file_sync) {
            startActivity(new Intent(this, FileSyncManagerActivity.class));
        } else if (id == R.id.menu_app_updates) {
            // The picked device answers which of this device's apps it has in a newer version (1108)
            DeviceActionDialog dialog = new DeviceActionDialog(this, ResponseHandler.APPS);
            dialog.setTitle(getString(R.string.menu_app_updates));
            dialog.show();
        } else if (id == R.id.menu_web_clients) {
            startActivity(new Intent(this, WebClientManagerActivity.class));
        } else if (id == R.id.menu_settings) {
            // Started for a result, so onActivityResult can compare the ports once the settings
            // screen closes.
            startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_SETTINGS);
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.menu_clear_history) {
            // The chat's four clear choices, handled by ChatDialogListener.onItemClick
            InfoDialog dialog = new InfoDialog(this);
            dialog.mode = 1;
            dialog.tips = getString(R.string.clear_history);
            dialog.items = new String[]{getString(R.string.clear_all_messages), getString(R.string.clear_text_messages),
                    getString(R.string.clear_file_messages), getString(R.string.clear_missing_file_messages)};
            // Kind 0 of ChatDialogListener receives the clicked row of the four choices.
            dialog.itemListener = new ChatDialogListener(chatFragment, 0);
            dialog.show();
        } else if (id == R.id.menu_exit) {
            InfoDialog dialog = new InfoDialog(this);
            dialog.message = getString(R.string.exit_confirm);
            dialog.resultListener = new ScreenCallback(this);
            dialog.show();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            // Changed ports take effect through a restart of the LAN service
            int tcpPort = AppConfig.tcpPort;
            int udpPort = AppConfig.udpPort;
            // Reloads AppConfig from the preferences SettingActivity wrote; the old ports were
            // kept above for the comparison.
            AppConfig.init(App.instance.settings);
            // For example, TCP 8080 changed to 8090 with UDP unchanged restarts the service, while
            // equal values skip the restart. resultCode is not checked, so this also runs after
            // leaving with Back.
            if (tcpPort != AppConfig.tcpPort || udpPort != AppConfig.udpPort) {
                TaskRunner.execute(new DataCenterTask(this, 1), false);
            }
        }
    }

    /** Hands a message (codes 1201-1213) to the chat page and the files pages; call on the main thread. */
    public void sendMessage(Message msg) {
        // The chat page gets it first, then the files pages, and both receive the same Message
        // object.
        chatFragment.handleMessage(msg);
        filesFragment.handleMessage(msg);
    }

    /** Adds an item to the selection; false if it is already selected. */
    public boolean selectItem(Item item) {
        // contains compares with Item.equals, so an equal item counts as already selected.
        if (selectedItems.contains(item)) {
            return false;
        }
        // The count shown always equals the list size after an add.
        selectedItems.add(item);
        updateSelectedCount(selectedItems.size());
        return true;
    }

    /** The selection bar shows the count while anything is selected. */
    public void updateSelectedCount(int count) {
        selectedCountView.setText(getString(R.string.selected_count, count));
        // Zero hides the bar, as after clearSelection.
        selectionBar.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void clearSelection() {
        selectedItems.clear();
        // The files pages are reset after the list is emptied, then the bar is hidden by showing a
        // count of 0.
        filesFragment.onReset();
        updateSelectedCount(0);
    }

    /** "Send to a device" on the selection bar: the selected items go to the chosen device. */
    @Override
    public void onDeviceSelected(Device device) {
        LANService service = LANService.instance;
        // A copy is passed because clearSelection empties selectedItems right after, so what is
        // handed over is not the list being cleared. LANService.instance is used without a null
        // check.
        service.sendFiles(service.deviceManager.localDeviceFor(device), device, new ArrayList<>(selectedItems));
        clearSelection();
    }

    /** Redraws the app page from the app cache once it was reloaded (TaskRunnable type 7); any thread. */
    public void refreshAppPage() {
        // Posted to the main thread, so it may be called from a background task. Page 0 of
        // filesFragment.fragments must be an AppListFragment, or the cast fails.
        mainHandler.post(() -> ((AppListFragment) filesFragment.fragments.get(0)).reloadApps(false));
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /** The page shown: the chat page or the files pages. */
    public BaseFragment currentPage() {
        // Index 0 is chat and any other index is files, matching the page order set in onCreate.
        return pager.getCurrentItem() == 0 ? chatFragment : filesFragment;
    }

    @Override
    public void onBackPressed() {
        // The shown page may take the back press first; only when it declines does the screen
        // handle it.
        if (currentPage().consumesBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the shown page first; unhandled ones fall through to the default handling.
        if (currentPage().onKeyPressed(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the device whose QR code (DeviceQrCodeActivity) was read: text is its addresses, comma
     * separated, or one IPv6 address, then ":" and its TCP port. A camera needs a device, so this
     * stands in for the scan: it takes the decoded text and starts the 1104 handshake (PayloadTask type 0).
     */
    public void addDeviceByQrCode(String text) {
        int colon = text.lastIndexOf(':');
        String addresses = text.substring(0, colon);
        // A colon left in the address part marks it as IPv6 and is sent as "1"; otherwise "0" is
        // sent.
        String ipv6 = addresses.contains(":") ? "1" : "0";
        // Argument order for the task: full text, IPv6 flag, addresses, port.
        TaskRunner.execute(new PayloadTask(this, new String[]{text, ipv6, addresses, text.substring(colon + 1)}), false);
    }
}
