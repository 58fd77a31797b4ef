/*
 * Shows a one-line text field in an alert dialog and passes its trimmed text to a listener when
 * either button is pressed, with a flag telling which button it was.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.valdavex.lanshare.R;

/**
 * Asks for an IP address. OK reports it with confirmed true, Cancel with confirmed false.
 */
public class AddressDialog extends AlertDialog {

    public interface AddressListener {
        void onAddressEntered(boolean confirmed, String address);
    }

    /**
     * May stay null. Then the buttons only close the dialog and nothing is reported.
     */
    public AddressListener listener;
    public final EditText addressEdit;

    public AddressDialog(Context context) {
        super(context);
        addressEdit = new EditText(context);
        addressEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addressEdit.setSingleLine(true);
        addressEdit.setHint(R.string.please_enter_the_correct_ip_address);
        setView(addressEdit);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm), (dialog, which) -> report(true));
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> report(false));
    }

    public void report(boolean confirmed) {
        if (listener != null) {
            // The text is trimmed but not checked, so an empty or malformed entry is still
            // reported. Cancel also passes along whatever was typed.
            listener.onAddressEntered(confirmed, addressEdit.getText().toString().trim());
        }
    }
}
