/*
 * Dialog button handler that cancels a progress dialog, either the one held by a FileCopyTask
 * (kind 0) or one passed in directly (kind 1).
 */
package app.io;

import android.app.ProgressDialog;
import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The task's dialog field is read at click time, so whichever dialog the task holds then
        // is the one cancelled.
        switch (this.kind) {
            case 0:
                ((FileCopyTask) target).progressDialog.cancel();
                return;
            default:
                ((ProgressDialog) target).cancel();
                return;
        }
    }

    public CancelClickListener(ProgressDialog progressDialog) {
        this.kind = 1;
        this.target = progressDialog;
    }

    public CancelClickListener(FileCopyTask fileCopyTask) {
        this.kind = 0;
        this.target = fileCopyTask;
    }
}
