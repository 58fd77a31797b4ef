/*
 * Task whose start launches a Worker carrying the task's context and a null target.
 */
package app.task;

import base.TaskBase;

import worker.Worker;

public class DownloadTask extends TaskBase<Object> {
    @Override
    public void start() {
        Worker worker = new Worker();
        worker.context = this.context;
        worker.target = null;
        worker.start();
        // The worker is stored only after start has been called on it.
        this.worker = worker;
    }
}
