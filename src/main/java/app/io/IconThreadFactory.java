/*
 * Shared factory for threads named IconLoader at normal priority; as daemons, they never keep the
 * JVM from exiting.
 */
package app.io;

import java.util.concurrent.ThreadFactory;

public final class IconThreadFactory implements ThreadFactory {
    public static final IconThreadFactory INSTANCE = new IconThreadFactory();

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "IconLoader");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.setDaemon(true);
        return thread;
    }
}
