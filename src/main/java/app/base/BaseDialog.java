/*
 * Dialog base that uses the AlertDialogTheme style when no theme is given; the second constructor
 * lets a caller pass another style.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.valdavex.lanshare.R;

/** 轻薄基础 Dialog：应用 AlertDialogTheme。 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
