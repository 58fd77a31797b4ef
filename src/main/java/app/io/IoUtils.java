/*
 * Stream helpers for the packet protocol and for cleanup: sending a PacketWriter's bytes, closing
 * many resources quietly, and reading an exact or complete input.
 */
package app.io;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class IoUtils {

    public static final Logger logger = LoggerFactory.getLogger(IoUtils.class);


    /**
     * Sends the header plus body, bytes 0 up to position, after build has written the body length,
     * then flushes.
     */
    public static void sendPacket(OutputStream os, PacketWriter packet) throws IOException {
        os.write(packet.build(), 0, packet.position);
        os.flush();
    }


//关闭流
    public static void closeQuietly(Object... closeables) {

        // Skips nulls and objects that are neither Socket nor Closeable. An IOException is logged
        // and the remaining items are still closed.
        logger.debug("closeIO");
        for (Object closeable : closeables) {
            try {

                if (closeable != null) {
                    if (closeable instanceof Socket)
                        ((Socket) closeable).close();
                    else if (closeable instanceof Closeable)
                        ((Closeable) closeable).close();
                }
            } catch (IOException ioe) {
                logger.error("error", ioe);
            }
        }
    }


    /*read data from stream*/
    public static int readFully(InputStream in, byte[] dest, int off, int len) throws IOException {
        // Loops until len bytes are read. If the stream ends or returns 0 first, that read's
        // result is returned, not the partial count.
        int count = 0, read;
        while (len > 0) {
            if ((read = in.read(dest, off, len)) <= 0)
                return read;
            off += read;
            len -= read;
            count += read;
        }
        return count;
    }

    /**
     * Reads in 1 KB chunks until end of stream; the stream is left open.
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        byte[] b = new byte[1024];

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while (true) {
            int n = stream.read(b);
            if (n == -1) {
                break;
            }
            outStream.write(b, 0, n);
        }

        return outStream.toByteArray();
    }
}
