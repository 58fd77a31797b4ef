/*
 * Small helpers: date formatting with a pattern, the five-minute rule for chat time dividers, and
 * drawing a QR code into a Bitmap with ZXing. It also sends a built PacketWriter packet as a
 * single masked UDP datagram.
 */
package app.io;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Date formatting, chat time dividers, QR codes and the UDP datagram sender. */
public class MiscUtils {

    /** Gap after which the chat shows a new time divider (5 minutes). */
    private static final long DIVIDER_INTERVAL = 5 * 60 * 1000L;

    public static String format(Date date, String pattern) {
        // Each call makes a new SimpleDateFormat, since instances are not thread-safe and each
        // call may use a different pattern.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** True when there is no divider yet (-1) or the last one is older than the interval. */
    public static boolean needsTimeDivider(long lastDividerMillis) {
        // The gap must be strictly longer than the interval: 360000 ms since the last divider
        // gives true, while exactly 300000 gives false.
        return lastDividerMillis == -1L || System.currentTimeMillis() - lastDividerMillis > DIVIDER_INTERVAL;
    }

    public static Bitmap createQrCode(String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // MARGIN 1 keeps a one-module quiet zone around the code instead of the wider default.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The size is read back from the matrix, because the writer can return a matrix larger
            // than requested when the code needs more room.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row by row, so cell (x, y) lands at index y * w + x.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            LogUtil.error("error", e);
            // Callers get null when the content cannot be encoded.
            return null;
        }
    }

    /**
     * Sends a packet as one UDP datagram: the ASCII magic "fgsq" in the clear, then header and
     * body each masked as (b - 1) ^ 0x45 (the receiver undoes it with (b ^ 0x45) + 1). Closes the
     * socket.
     */
    public static void sendDatagram(DatagramSocket socket, PacketWriter writer, String address, int port) throws IOException {
        try {
            byte[] data = writer.build();
            // Only the first writer.position bytes of the built array are copied into the
            // datagram.
            int length = writer.position;
            byte[] out = new byte[length + 4];
            out[0] = 'f';
            out[1] = 'g';
            out[2] = 's';
            out[3] = 'q';
            for (int i = 0; i < length; i++) {
                // For example, data byte 0x46 becomes (0x46 - 1) ^ 0x45 = 0x00, and the receiver
                // turns it back with (0x00 ^ 0x45) + 1 = 0x46.
                out[i + 4] = (byte) ((data[i] - 1) ^ 0x45);
            }
            // Broadcast is enabled so the target can be a broadcast address as well as a single
            // peer.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(address), port));
        } finally {
            // The socket is closed even when send throws, so a caller must not reuse it after this
            // call.
            socket.close();
        }
    }
}
