/*
 * Wraps a stream and reports end of stream once a fixed byte budget is used up, even if the source
 * still has data.
 */
package upload;

import java.io.IOException;
import java.io.InputStream;

/**
 * 限定从输入流读取的长度
 *
 */
public class LimitedInputStream extends InputStream {
    public final InputStream source;
    /**
     * Reduced only by bytes actually returned; reads are capped at it, so it never drops below
     * zero.
     */
    public long remaining;

    public LimitedInputStream(InputStream source, long maxBytes) {
        this.source = source;
        remaining = maxBytes;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) return -1;
        int b = source.read();
        if (b != -1) remaining--;
        return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (remaining <= 0) return -1;
        // The int cast cannot overflow, because the minimum is at most buffer.length.
        int read = source.read(buffer, 0, (int) Math.min(remaining, buffer.length));
        if (read != -1) remaining -= read;
        return read;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (remaining <= 0) return -1;
        int read = source.read(buffer, off, (int) Math.min(remaining, len));
        if (read != -1) remaining -= read;
        return read;
    }
}
