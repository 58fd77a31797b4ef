/*
 * Wraps a connection's output stream for the stream protocol and tracks which transfers on it were
 * cancelled. Writes go through a buffered DataOutputStream, so nothing reaches the peer until out
 * is flushed. cancel instead closes the underlying stream directly, after which close does
 * nothing. FileSendWorker.finishRows asks isCancelled with each row's transfer id to tell a
 * cancelled transfer from a failed one.
 */
package app.lan.net;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.io.FileUtils;

/**
 * Writes the LAN stream protocol (big-endian, strings as an int length and UTF-8 bytes). Writes are
 * buffered; callers flush {@link #out}.
 */
public class FileTransferSession implements Closeable {
    public final DataOutputStream out;
    private final OutputStream raw;
    /** Ids of the transfers cancelled on this session. */
    private final Set<String> cancelled = new CopyOnWriteArraySet<>();
    /**
     * Set by cancel or close so that close runs at most once and never writes buffered data into a
     * stream cancel has closed.
     */
    private volatile boolean closed = false;

    public FileTransferSession(OutputStream out) {
        this.raw = out;
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public void writeString(String text) throws IOException {
        // The length prefix is the UTF-8 byte count, not the char count: "é" is written as 2
        // followed by two bytes.
        byte[] bytes = text.getBytes(FileUtils.UTF8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public void sendCommand(int cmd) throws IOException {
        out.writeInt(cmd);
    }

    /**
     * Cancels the transfer with the given id: it is recorded and the stream is closed, which ends
     * the transfer on both sides.
     */
    public void cancel(String fileId) throws IOException {
        // The id is recorded before the close, so a transfer that fails because of that close
        // already counts as cancelled.
        cancelled.add(fileId);
        closed = true;
        // The raw stream (a socket's) is closed without flushing, so a write or read blocked on
        // the connection ends at once
        raw.close();
    }

    public boolean isCancelled(String fileId) {
        return cancelled.contains(fileId);
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        out.close();
    }
}
