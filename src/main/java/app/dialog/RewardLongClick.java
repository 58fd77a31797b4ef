/*
 * Long-press handler that saves one of two bundled QR code images through RewardDialog.saveQrCode,
 * choosing the drawable, file name and label by kind.
 */
package app.dialog;

import android.view.View;

import com.valdavex.lanshare.R;

/**
 * kind 0 saves the first QR code; any other value saves the second.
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
                owner.saveQrCode(R.drawable.wx, "wechat_reward_qr.png", "\u5fae\u4fe1");
                // Returning true consumes the long press, so no regular click follows.
                return true;
            default:
                owner.saveQrCode(R.drawable.alipay, "alipay_reward_qr.png", "\u652f\u4ed8\u5b9d");
                return true;
        }
    }
}
