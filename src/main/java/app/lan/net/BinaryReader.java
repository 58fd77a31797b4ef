/*
 * Wraps one input stream in two ways: DataInputStream decodes the fixed-size values and strings,
 * while readLine reads the raw stream one byte at a time. DataInputStream keeps no buffer of its
 * own, so both ways see the same stream position and can be mixed freely.
 */
package app.lan.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.io.FileUtils;

/**
 * Reads the LAN stream protocol: big-endian ints, strings as an int length followed by
 * UTF-8 bytes. The end of the stream in the middle of a value is an IOException.
 */
public class BinaryReader implements Closeable {
    private final InputStream in;
    private final DataInputStream data;

    public BinaryReader(InputStream in) {
        this.in = in;
        this.data = new DataInputStream(in);
    }

    public int readInt() throws IOException {
        return data.readInt();
    }

    public long readLong() throws IOException {
        return data.readLong();
    }

    public void readFully(byte[] buf, int off, int len) throws IOException {
        data.readFully(buf, off, len);
    }

    public String readString() throws IOException {
        int length = data.readInt();
        // A negative length is rejected and a length of 0 gives an empty string; a length of 2
        // followed by the bytes of h and i reads as hi.
        if (length < 0) {
            throw new IOException("Invalid string length: " + length);
        }
        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return new String(bytes, FileUtils.UTF8);
    }

    /**
     * Reads one line ended by '\n' (a trailing '\r' is dropped); null at the end of the stream.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reading one byte at a time means nothing past the newline is consumed. Multi-byte UTF-8
        // characters are decoded only after the whole line is collected.
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            line.write(b);
        }
        // A last line without a newline is still returned; null comes only when the stream ends
        // before any byte is read.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        byte[] bytes = line.toByteArray();
        int len = bytes.length;
        if (len > 0 && bytes[len - 1] == '\r') {
            len--;
        }
        return new String(bytes, 0, len, FileUtils.UTF8);
    }

    @Override
    public void close() throws IOException {
        // Closing in also ends the DataInputStream built on it.
        in.close();
    }
}
