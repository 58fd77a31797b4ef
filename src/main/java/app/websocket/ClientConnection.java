package app.websocket;

import codec.Base64Codec;
import codec.BaseCodec;
import encoding.Encodings;
import logging.AppLogger;
import logging.AppLoggerFactory;
import util.ByteHelper;
import util.SocketUtils;
import util.StringHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ClientConnection implements Closeable {

  private static final AppLogger logger = AppLoggerFactory.getLogger(ClientConnection.class);

  public Socket socket;
  public OutputStream outputStream;
  public InputStream inputStream;
  public boolean closed = false;

  public ClientConnection(String key, Socket socket) throws IOException, NoSuchAlgorithmException {
    this.socket = socket;
    outputStream = socket.getOutputStream();
    inputStream = socket.getInputStream();

    if (ByteHelper.isBlank(key)) {
      return;
    }

    MessageDigest md = MessageDigest.getInstance("SHA-1");
    String combined = StringHelper.orDefault(key, "");
    Charset charset = Encodings.TEXT;
    byte[] hash = md.digest(combined.getBytes(charset));

    // Base64-encode the digest without line breaks
    byte[] encoded = hash;
    if (hash != null && hash.length != 0) {
      Base64Codec codec = new Base64Codec(0, BaseCodec.CHUNK_SEPARATOR, false);
      long encodedSize = (long) ((hash.length + 3 - 1) / 3) * 4;
      int lineLength = codec.lineLength;
      if (lineLength > 0) {
        long lineLengthLong = lineLength;
        encodedSize += (lineLengthLong + encodedSize - 1L) / lineLengthLong * codec.chunkSeparatorLength;
      }
      if (encodedSize > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Input array too big, the output array would be bigger (" + encodedSize
            + ") than the specified maximum size of 2147483647");
      }
      BaseCodec.EncodeState state = new BaseCodec.EncodeState();
      codec.encode(hash, 0, hash.length, state);
      codec.encode(hash, 0, -1, state);
      int available = state.pos - state.readPos;
      encoded = new byte[available];
      if (state.buffer != null) {
        System.arraycopy(state.buffer, state.readPos, encoded, 0, available);
        state.readPos += available;
        if (state.readPos >= state.pos) {
          state.buffer = null;
        }
      }
    }
    String s = encoded != null ? new String(encoded, StandardCharsets.US_ASCII) : null;

    String response = String.join("\r\n",
      "HTTP/1.1 101 Switching Protocols",
      "Upgrade: websocket",
      "Connection: Upgrade",
      "Sec-WebSocket-Accept: " + s,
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

    int rsv = firstByte & 0x70;
    int opcode = firstByte & 0xF;
    FrameCodec.FrameData frame;
    if (opcode == FrameCodec.OPCODE_CLOSE) {
      frame = new FrameCodec.FrameData(null, opcode);
    } else {
      if (rsv > 0) return null;

      int secondByte = in.read();
      if (secondByte == -1) throw new IOException("Socket is closed");
      boolean masked = (secondByte & 0x80) != 0;

      long payloadLength = FrameCodec.readPayloadLength(secondByte & 0x7F, in);
      if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE - 8) return null;

      if (FrameCodec.isControlOpcode(opcode) && payloadLength > 125) return null;

      if (opcode != FrameCodec.OPCODE_TEXT && opcode != FrameCodec.OPCODE_BINARY) {
        if (opcode == FrameCodec.OPCODE_PING || opcode == FrameCodec.OPCODE_PONG) {
          FrameCodec.log.info("ping/pong received");
        }
        return null;
      }

      byte[] maskKey = new byte[4];
      if (masked) {
        int r = SocketUtils.readFully(in, maskKey, 0, 4);
        if (r != 4) return null;
      }

      byte[] payload = new byte[(int) payloadLength];
      long r1 = SocketUtils.readFully(in, payload, 0, payload.length);
      if (r1 != payloadLength) return null;

      if (masked) {
        for (int i = 0; i < payload.length; i++) {
          payload[i] ^= maskKey[i & 3];
        }
      }
      frame = new FrameCodec.FrameData(payload, opcode);
    }

    byte[] data = frame.data;
    if (data == null) return null;

    return new String(data, Encodings.TEXT);
  }

  public synchronized void sendText(String message) throws IOException {
    byte[] payload = message.getBytes(Encodings.TEXT);
    FrameCodec.writeFrame(outputStream, payload, FrameCodec.OPCODE_TEXT);
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    SocketUtils.closeAll(inputStream, outputStream, socket);
  }
}
