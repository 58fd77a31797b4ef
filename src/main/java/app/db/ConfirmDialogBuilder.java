package app.db;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds the small confirm dialogs (e.g. the one showing a new sharing link).
 */
public class ConfirmDialogBuilder extends AlertDialog.Builder {
    public ConfirmDialogBuilder(Context context) {
        super(context);
    }
}
