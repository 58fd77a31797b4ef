/*
 * Shows a 400×400 QR code built from this device's LAN address plus AppConfig.portSuffix, with the
 * address as text beneath it, reading addresses from the running LANService server. onCreate
 * renders the IPv4 form first, and the IPv6 checkbox re-renders it through onCheckedChanged. The
 * static shouldClose flag is cleared on create and set on destroy.
 */
package com.valdavex.lanshare.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LANService;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.datacenter.TaskRunnable;
import app.io.MiscUtils;
import app.io.TaskRunner;
import app.device.Device;
import app.net.IpAddressInfo;
import app.ui.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceQrCodeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    public ImageView qrCodeView;
    public TextView ipAddressView;
    /**
     * Static, so it is shared by every instance; it is false from onCreate until onDestroy of the
     * latest instance.
     */
    public static boolean shouldClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_qrcode);
        qrCodeView = findView(R.id.qr_code);
        ipAddressView = findView(R.id.qr_tv_ip_address);

        CheckBox checkBoxIpv6 = findView(R.id.qr_ipv6);
        checkBoxIpv6.setOnCheckedChangeListener(this);

        shouldClose = false;

        // 加载数据
        refreshQrCode(false);
        TaskRunner.execute(new TaskRunnable(this), false);
    }

    /**
     * Requires LANService.instance and its server to exist already. On a null or empty address
     * source it shows a toast and returns without touching the views, so the previously rendered
     * code stays on screen.
     */
    public void refreshQrCode(boolean ipv6) {
        String ip = "";
        String content;
        String shownAddress;
        if (ipv6) {//显示ipv6地址
            List<IpAddressInfo> addresses = LANService.instance.server.ipv6Addresses;
            if (addresses == null || addresses.isEmpty()) {
                ToastUtil.show(R.string.ipv6_address_not_found);
                return;
            }
            // Only the first IPv6 address is used, for both the QR content and the text.
            IpAddressInfo addr = addresses.get(0);
            ip += addr.address;
            content = ip + "" + AppConfig.portSuffix;
            shownAddress = addr.address;
        } else {
            Set<Device> devices = LANService.instance.server.devices;
            if (devices == null || devices.isEmpty()) {
                ToastUtil.show(R.string.failed_to_get_ip);
                return;
            }
            List<String> addresses = new ArrayList<>();
            for (Device device : devices) {
                addresses.add(device.address);
            }
            // All device addresses are joined with no separator, so two devices give one string
            // with both addresses back to back before the suffix.
            ip += String.join("", addresses);
            content = ip + "" + AppConfig.portSuffix;
            // The text view shows only the first address in the set's iteration order.
            shownAddress = addresses.get(0);
        }

        // 创建二维码
        Bitmap qrCodeBitmap = MiscUtils.createQrCode(content, 400, 400);
        qrCodeView.setImageBitmap(qrCodeBitmap);
        ipAddressView.setText(shownAddress);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.qr_ipv6) {
            // Checked renders the IPv6 form and unchecked the device-set form.
            refreshQrCode(isChecked);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        shouldClose = true;
    }
}
