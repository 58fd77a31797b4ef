/*
 * Binds the settings screen to its search file-type dialog as that dialog's dismiss listener. The
 * only state is the activity reference it holds.
 */
package app.datacenter;

import com.valdavex.lanshare.activity.SettingActivity;

import app.dialog.InfoDialog;

/** Marks the search file-type dialog of the settings screen; its OK button saves the choice (DialogClickListener mode 3). */
public final class FileTypeSelectListener implements InfoDialog.DismissListener {
    public final SettingActivity activity;

    public FileTypeSelectListener(SettingActivity activity) {
        this.activity = activity;
    }
}
