/*
 * Handles a row choice in the share validity dialog. It picks a host, either from the server's
 * IPv4 devices or its IPv6 address list, and stores a new file_share row whose id becomes the link
 * key. It then reuses the given dialog builder to show the link with a copy button. Nothing is
 * stored when the service is missing or no address is found.
 */
package app.io;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import java.util.Iterator;
import java.util.List;

import app.config.AppConfig;
import app.device.Device;
import app.dialog.InfoDialog;
import app.model.FileItem;
import app.net.IpAddressInfo;
import app.ui.ToastUtil;
import http.server.WebServer;

/**
 * Row 0, 1 or 2 of the validity dialog: shares the file for one download, one day or three days,
 * then shows the IPv4 or IPv6 link with a copy button.
 */
public final class ValidDaysListener implements InfoDialog.ItemClickListener {
    public final AlertDialog.Builder builder;
    public final FileItem item;
    public final boolean ipv4;
    public final Context context;

    public ValidDaysListener(AlertDialog.Builder builder, FileItem item, boolean ipv4, Context context) {
        this.builder = builder;
        this.item = item;
        this.ipv4 = ipv4;
        this.context = context;
    }

    @Override
    public void onItemClick(int position) {
        LANService service = LANService.instance;
        if (service == null) {
            return;
        }
        String host;
        if (ipv4) {
            Iterator<Device> devices = service.server.devices.iterator();
            if (!devices.hasNext()) {
                ToastUtil.show(R.string.failed_to_get_ip);
                return;
            }
            // The first device the iterator yields supplies the IPv4 host.
            host = devices.next().address;
        } else {
            List<IpAddressInfo> addresses = service.server.ipv6Addresses;
            if (addresses.isEmpty()) {
                ToastUtil.show(R.string.ipv6_address_not_found);
                return;
            }
            // An IPv6 host is put in brackets so the port colon in the URL is not read as part of
            // the address.
            host = "[" + addresses.get(0).address + "]";
        }
        // Position 0 stores -1, position 1 stores 1, and any other position stores 3.
        int days = position == 0 ? -1 : position == 1 ? 1 : 3;
        String id = LogUtil.newId();
        // name is the shown name, path the file (FileItem keeps them in path and name)
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", item.path);
        values.put("path", item.name);
        // A new share starts with no downloads and is not marked deleted.
        values.put("downloaded", 0);
        values.put("days", days);
        values.put("time", System.currentTimeMillis());
        values.put("isdel", 0);
        // The row is written before the dialog appears, so it exists even if the dialog is
        // cancelled.
        service.webServer.store.shareDb.getWritableDatabase().insert("file_share", null, values);
        final String link = "http://" + host + ":" + AppConfig.tcpPort + WebServer.SHARE_PATH + "?uuid=" + id;
        builder.setTitle(item.path);
        builder.setMessage(link);
        builder.setPositiveButton(R.string.copy, (dialog, which) -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
            ToastUtil.show(R.string.copy_text_to_clipboard_successful);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
