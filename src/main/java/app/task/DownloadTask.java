package app.task;

import base.TaskBase;

import worker.Worker;

public class DownloadTask extends TaskBase<Object> {
    @Override
    public void start() {
        Worker dTask = new Worker();
        dTask.context = this.context;
        dTask.target = null;
        dTask.start();
        // The field is set only after start() returns.
        this.worker = dTask;
    }
}
