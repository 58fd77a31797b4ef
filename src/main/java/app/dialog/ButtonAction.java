/*
 * Closes an InfoDialog from its left button. For kind 0 it first calls the dialog's
 * selectionListener.onConfirm when one is set; any other kind only dismisses.
 */
package app.dialog;

import android.view.View;

/**
 * Left (cancel) button of the InfoDialog radio list (kind 0) and check list (kind 1). Kind 0 lets
 * the selection listener put back the value it started with before the dialog closes.
 */
public final class ButtonAction implements View.OnClickListener {
    public final int kind;
    public final InfoDialog dialog;

    public ButtonAction(InfoDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0 && dialog.selectionListener != null) {
            dialog.selectionListener.onConfirm();
        }
        dialog.dismiss();
    }
}
