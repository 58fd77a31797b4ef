/*
 * Encodes and decodes the frame fields that ClientConnection uses. It holds the opcode values,
 * reads the 7-bit, 16-bit or 64-bit payload length, and writes whole unmasked frames with the
 * final-fragment bit set. FrameData carries only the payload bytes; its opcode argument is not
 * stored.
 */
package app.websocket;

import app.io.IoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import util.ByteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FrameCodec {
  static final int OPCODE_TEXT = 0x1;

  static final int OPCODE_BINARY = 0x2;

  static final int OPCODE_CLOSE = 0x8;

  static final int OPCODE_PING = 0x9;

  static final int OPCODE_PONG = 0xA;

  public static final Logger log = LoggerFactory.getLogger(FrameCodec.class);

  /**
   * Values below 126 are returned as they are. 126 reads two more bytes and 127 reads eight. For
   * example, 126 followed by 0x01 0x00 gives 256. A short read returns -1.
   */
  public static long readPayloadLength(final int payloadLength7, final InputStream inputStream) throws IOException {
    long extLen = payloadLength7 & 0x7F;

    if (extLen==126) {
      byte[] buf = new byte[2];
      if (IoUtils.readFully(inputStream, buf, 0, buf.length) !=buf.length) return -1;

      // 16-bit extended length is unsigned
      int length = 0;
      length |= (buf[0] & 0xFF) << 8;
      length |= (buf[1] & 0xFF);
      extLen = length;
    } else if (extLen==127) {
      byte[] buf = new byte[8];
      if (IoUtils.readFully(inputStream, buf, 0, buf.length) != buf.length) return -1;
      // The eight bytes are interpreted by ByteHelper.readLong.
      extLen = ByteHelper.readLong(buf, 0);
    }
    return extLen;
  }

  public static boolean isControlOpcode(final int opcode) {
    return opcode == OPCODE_CLOSE || opcode == OPCODE_PING || opcode == OPCODE_PONG;
  }

  public static void writeFrame(final OutputStream outputStream, final byte[] data, int opcode) throws IOException {

    if (data == null) {
      throw new IllegalArgumentException("Data cannot be null");
    }

    int payloadLength = data.length;
    // Bit 0x80 marks the frame as final. No mask bit is ever set in the length byte.
    opcode |= 0x80;

    try {
      outputStream.write(opcode);

      if (payloadLength < 126) {
        outputStream.write(payloadLength);
      } else if (payloadLength <= 65535) {
        outputStream.write(126);
        // The sign of the short does not matter: each byte written keeps only the low 8 bits. For
        // example, 300 is written as 126, 0x01, 0x2C, and 65535 as 126, 0xFF, 0xFF.
        short lengthShort = (short) payloadLength;
        outputStream.write(new byte[]{(byte) (lengthShort >> 8), (byte) lengthShort});
      } else {
        outputStream.write(127);
        long lengthLong = payloadLength;
        outputStream.write(new byte[]{
          (byte) (lengthLong >> 56), (byte) (lengthLong >> 48), (byte) (lengthLong >> 40), (byte) (lengthLong >> 32),
          (byte) (lengthLong >> 24), (byte) (lengthLong >> 16), (byte) (lengthLong >> 8), (byte) lengthLong
        });
      }

      outputStream.write(data);
      outputStream.flush();

    } catch (IOException e) {
      // Wraps the failure with a prefixed message and keeps the original as its cause.
      throw new IOException("Error sending WebSocket frame: " + e.getMessage(), e);
    }
  }

  public static class FrameData {

    public final byte[] data;
    public FrameData(byte[] data, int opcode) {
      this.data = data;
    }
  }
}
