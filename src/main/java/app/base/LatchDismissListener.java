/*
 * Dismiss listener that counts down its latch, releasing any waiting thread however the dialog is
 * closed.
 */
package app.base;

public final class LatchDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final java.util.concurrent.CountDownLatch latch;

    public LatchDismissListener(java.util.concurrent.CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        latch.countDown();
    }
}
