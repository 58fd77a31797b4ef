/*
 * Wraps an EditText in an AlertDialog. The positive button is created with no listener and gets
 * its real handler in onCreate, which checks the validator, calls the listener and then calls
 * dismiss(), in that order. The negative button reports the text through the normal AlertDialog
 * path, which closes the dialog by itself.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.valdavex.lanshare.R;

/**
 * One-line text prompt. OK reports the text with confirmed true (only when the validator, if any,
 * accepts it) and closes; Cancel reports it with confirmed false.
 */
public class InputDialog extends AlertDialog {

    public interface InputListener {
        void onInputChanged(boolean confirmed, String text);
    }

    public interface Validator {
        boolean isValid(String input);
    }

    public InputListener listener;
    public Validator validator;
    public final EditText editText;

    /**
     * @param numeric true for a number-only field
     * @param title   dialog title
     * @param text    initial text
     * @param hint    hint shown while the field is empty
     */
    public InputDialog(Context context, boolean numeric, String title, String text, String hint) {
        super(context);
        setTitle(title);
        editText = new EditText(context);
        if (numeric) {
            // TYPE_CLASS_NUMBER on its own allows only digits, with no sign or decimal point.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        editText.setText(text);
        editText.setHint(hint);
        // Puts the cursor after the initial text; for "abc" the caret sits at 3.
        editText.setSelection(editText.getText().length());
        setView(editText);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> {
            if (listener != null) {
                listener.onInputChanged(false, editText.getText().toString());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here instead of through setButton so that a rejected value keeps the dialog open.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = editText.getText().toString();
            if (validator != null && !validator.isValid(value)) {
                return;
            }
            if (listener != null) {
                listener.onInputChanged(true, value);
            }
            dismiss();
        });
    }
}
