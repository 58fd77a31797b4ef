package app.datacenter;

import android.content.SharedPreferences;
import android.os.Message;

import com.valdavex.lanshare.activity.DataCenterActivity;

import app.base.BaseActivity;
import app.dialog.InfoDialog;

public class SortMethodCallback implements InfoDialog.SelectionListener {

    public final DataCenterActivity activity;
    public final int sortMethod;

    public SortMethodCallback(DataCenterActivity dataCenterActivity, int i) {
        this.activity = dataCenterActivity;
        this.sortMethod = i;
    }

    @Override
    public void onSelect(int i) {
        BaseActivity base = this.activity;
        SharedPreferences.Editor editor = base.settings.preferences.edit();
        editor.putInt("file_sort_method", i);
        editor.apply();
        Message obtain = Message.obtain();
        obtain.what = 1211;
        this.activity.sendMessage(obtain);
    }

    // Stores the sort method this callback was created with
    @Override
    public void onConfirm() {
        BaseActivity base = this.activity;
        SharedPreferences.Editor editor = base.settings.preferences.edit();
        editor.putInt("file_sort_method", this.sortMethod);
        editor.apply();
    }
}
