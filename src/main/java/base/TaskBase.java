/*
 * Abstract base giving subclasses an Android context and a worker; start() begins the task.
 */
package base;

import android.content.Context;

import worker.Worker;

/**
 * A task started with start(), which may hand its work to a Worker kept in worker.
 */
public abstract class TaskBase<T> {
    public Context context;
    public Worker worker;

    public abstract void start();
}
