package app.dialog;

import android.view.View;

import com.valdavex.lanshare.R;

/**
 * kind 0 shows the first QR code; any other value shows the second.
 */
public final class RewardLongClick implements View.OnLongClickListener {
    public final int kind;
    public final RewardDialog owner;

    public RewardLongClick(RewardDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0:
                owner.showQrCode(R.drawable.wx, "wechat_reward_qr.png", "\u5fae\u4fe1");
                // Returning true consumes the long press, so no click fires after it.
                return true;
            default:
                owner.showQrCode(R.drawable.alipay, "alipay_reward_qr.png", "\u652f\u4ed8\u5b9d");
                return true;
        }
    }
}
