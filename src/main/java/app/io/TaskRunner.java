/*
 * Posts a Runnable to the main looper's queue or hands it to a shared cached thread pool. A UI
 * task runs later even when posted from the main thread, and background tasks have no order among
 * themselves.
 */
package app.io;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs a task on the main thread (onUiThread = true) or on a background thread. */
public class TaskRunner {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable, boolean onUiThread) {
        if (onUiThread) {
            mainHandler.post(runnable);
        } else {
            executor.execute(runnable);
        }
    }
}
