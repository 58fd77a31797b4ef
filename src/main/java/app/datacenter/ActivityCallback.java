/*
 * Holds the data center activity for an info dialog's dismiss listener; the class keeps no other
 * state.
 */
package app.datacenter;

import com.valdavex.lanshare.activity.DataCenterActivity;

import app.dialog.InfoDialog;

public class ActivityCallback implements InfoDialog.DismissListener {
    public final DataCenterActivity activity;

    public ActivityCallback(DataCenterActivity dataCenterActivity) {
        this.activity = dataCenterActivity;
    }
}
