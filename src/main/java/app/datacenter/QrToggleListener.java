/*
 * Rebuilds the activity's address string, QR image and address label whenever the toggle changes.
 * Checking it builds a URL from the first IPv6 address held by the running LAN service's server
 * plus the configured TCP port; unchecking takes the text of the activity's address view instead.
 */
package app.datacenter;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.service.LANService;

import java.util.List;

import app.config.AppConfig;
import app.io.MiscUtils;
import app.net.IpAddressInfo;
import app.ui.ToastUtil;

// switches the shown QR code between the IPv6 address and the default address
public final class QrToggleListener implements CompoundButton.OnCheckedChangeListener
{
    public final DataCenterActivity activity;
    public final ImageView qrImage;
    public final TextView addressText;

    public QrToggleListener(DataCenterActivity activity, ImageView qrImage, TextView addressText)
    {
        this.activity = activity;
        this.qrImage = qrImage;
        this.addressText = addressText;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            List<IpAddressInfo> ipv6List = LANService.instance.server.ipv6Addresses;
            // On an empty list it only shows a toast and returns, leaving the previous address and
            // QR in place although the switch stays checked.
            if (ipv6List.isEmpty())
            {
                ToastUtil.show(R.string.failed_to_get_device_ipv6);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("http://[").append(ipv6List.get(0).address).append("]:").append(AppConfig.tcpPort);
            activity.address = sb.toString();
            qrImage.setImageBitmap(MiscUtils.createQrCode(activity.address, 800, 800));
            addressText.setText(activity.address);
        }
        else
        {
            activity.address = activity.addressView.getText().toString();
            qrImage.setImageBitmap(MiscUtils.createQrCode(activity.address, 800, 800));
        }
        addressText.setText(activity.address);
    }
}
