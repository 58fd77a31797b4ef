/*
 * Wraps one accepted socket as a WebSocket-style connection. When a non-blank key is given, the
 * constructor writes the upgrade response. readMessage then decodes one incoming frame per call,
 * and send writes text frames. readMessage returns null for frames it drops or skips, and throws
 * once the peer closes or the stream ends. close releases both streams and the socket once, and
 * the closed flag makes later reads fail fast.
 */
package app.websocket;

import android.util.Base64;

import app.io.FileUtils;
import app.io.IoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.io.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class ClientConnection implements Closeable {

  private static final Logger logger = LoggerFactory.getLogger(ClientConnection.class);
  // the longest frame payload taken; a longer one closes the connection before its buffer is made
  static final int MAX_PAYLOAD = 1 << 20;

  public Socket socket;
  public OutputStream outputStream;
  public InputStream inputStream;
  public boolean closed = false;

  /**
   * With a blank key no handshake response is written, and the streams are ready for framing at
   * once.
   */
  public ClientConnection(String key, Socket socket) throws IOException, NoSuchAlgorithmException {
    this.socket = socket;
    outputStream = socket.getOutputStream();
    inputStream = socket.getInputStream();

    if (LogUtil.isBlank(key)) {
      return;
    }

    // The SHA-1 digest is taken over the key string exactly as passed, encoded as UTF-8.
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    String combined = Objects.toString(key, "");
    Charset charset = FileUtils.UTF8;
    byte[] hash = md.digest(combined.getBytes(charset));

    String accept = Base64.encodeToString(hash, Base64.NO_WRAP);

    // The two trailing empty parts make the response end in a blank line, which terminates the
    // header block.
    String response = String.join("\r\n",
      "HTTP/1.1 101 Switching Protocols",
      "Upgrade: websocket",
      "Connection: Upgrade",
      "Sec-WebSocket-Accept: " + accept,
      "",
      ""
    );

    outputStream.write(response.getBytes(charset));
    outputStream.flush();
  }

  public String readMessage() throws IOException {
    if (closed) throw new IOException("Socket is closed");

    InputStream in = inputStream;
    final int firstByte = in.read();
    if (firstByte == -1) throw new IOException("Socket is closed");

    // Bits 0x70 are the three reserved flags and the low nibble is the opcode. The FIN bit is not
    // checked.
    int rsv = firstByte & 0x70;
    int opcode = firstByte & 0xF;
    // A close frame shuts the connection and throws, so the branch below that builds a frame for a
    // close opcode is never taken.
    if (opcode == FrameCodec.OPCODE_CLOSE) {
      close();
      throw new IOException("Socket is closed");
    }
    FrameCodec.FrameData frame;
    if (opcode == FrameCodec.OPCODE_CLOSE) {
      frame = new FrameCodec.FrameData(null, opcode);
    } else {
      if (rsv > 0) return null;

      int secondByte = in.read();
      if (secondByte == -1) throw new IOException("Socket is closed");
      boolean masked = (secondByte & 0x80) != 0;

      long payloadLength = FrameCodec.readPayloadLength(secondByte & 0x7F, in);
      // Checked before any allocation. A truncated extended length comes back as -1 and is dropped
      // on the next line.
      if (payloadLength > MAX_PAYLOAD) {
        close();
        throw new IOException("Frame too large");
      }
      if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE - 8) return null;

      // Control frames longer than 125 bytes are dropped.
      if (FrameCodec.isControlOpcode(opcode) && payloadLength > 125) return null;

      if (opcode != FrameCodec.OPCODE_TEXT && opcode != FrameCodec.OPCODE_BINARY) {
        if (opcode == FrameCodec.OPCODE_PING || opcode == FrameCodec.OPCODE_PONG) {
          FrameCodec.log.info("ping/pong received");
        }
        // the frame's mask and payload are skipped so the next frame starts in place
        byte[] skipped = new byte[(int) payloadLength + (masked ? 4 : 0)];
        IoUtils.readFully(in, skipped, 0, skipped.length);
        return null;
      }

      byte[] maskKey = new byte[4];
      if (masked) {
        int maskRead = IoUtils.readFully(in, maskKey, 0, 4);
        if (maskRead != 4) return null;
      }

      byte[] payload = new byte[(int) payloadLength];
      long payloadRead = IoUtils.readFully(in, payload, 0, payload.length);
      if (payloadRead != payloadLength) return null;

      if (masked) {
        for (int i = 0; i < payload.length; i++) {
          // Each payload byte is XORed with mask byte i mod 4. For example, byte 5 uses
          // maskKey[1].
          payload[i] ^= maskKey[i & 3];
        }
      }
      frame = new FrameCodec.FrameData(payload, opcode);
    }

    byte[] data = frame.data;
    if (data == null) return null;

    return new String(data, FileUtils.UTF8);
  }

  /**
   * Synchronized so that frames from concurrent senders do not interleave on the stream.
   * readMessage is not synchronized.
   */
  public synchronized void send(String message) throws IOException {
    byte[] payload = message.getBytes(FileUtils.UTF8);
    FrameCodec.writeFrame(outputStream, payload, FrameCodec.OPCODE_TEXT);
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    IoUtils.closeQuietly(inputStream, outputStream, socket);
  }
}
