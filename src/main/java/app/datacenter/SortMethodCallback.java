/*
 * Persists the file sort choice from an info dialog in the activity's shared preferences under
 * file_sort_method.
 */
package app.datacenter;

import android.content.SharedPreferences;
import android.os.Message;

import com.valdavex.lanshare.activity.DataCenterActivity;

import app.dialog.InfoDialog;

public class SortMethodCallback implements InfoDialog.SelectionListener {

    public final DataCenterActivity activity;
    public final int sortMethod;

    public SortMethodCallback(DataCenterActivity activity, int sortMethod) {
        this.activity = activity;
        this.sortMethod = sortMethod;
    }

    @Override
    public void onSelect(int which) {
        // The preference is written before message 1211 is posted, so the activity reads the new
        // value when it handles the message.
        SharedPreferences.Editor editor = activity.settings.prefs.edit();
        editor.putInt("file_sort_method", which);
        editor.apply();
        Message message = Message.obtain();
        message.what = 1211;
        this.activity.sendMessage(message);
    }

    // Stores the sort method this callback was created with
    @Override
    public void onConfirm() {
        SharedPreferences.Editor editor = activity.settings.prefs.edit();
        // Unlike onSelect, no message is sent to the activity here.
        editor.putInt("file_sort_method", this.sortMethod);
        editor.apply();
    }
}
