/*
 * Holds the state a send loop shares: an unbounded blocking queue of PendingSend items, the
 * running flag, and the FileSendWorker that performs each send. The flag is volatile so that a
 * stop set from another thread is seen by the loop.
 */
package app.io;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.lan.sync.FileSendWorker;
import entity.PendingSend;

/**
 * The send queue: a worker loop (TaskRunnable 13) takes each pending send and hands it to the
 * sender.
 */
public class SendQueueWorker {
    public volatile boolean running = true;
    public final BlockingQueue<PendingSend> queue = new LinkedBlockingQueue<>();
    public final FileSendWorker sender;

    public SendQueueWorker(FileSendWorker sender) {
        this.sender = sender;
    }
}
