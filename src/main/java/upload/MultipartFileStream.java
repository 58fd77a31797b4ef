/*
 * Parses a multipart upload body up to the start of the first file's data, taking the file name
 * from the part headers and working out the data size, then exposes only those bytes as a stream.
 * The constructor consumes the headers from the request stream, so reads begin at the first data
 * byte. Reads stop at length, so the closing boundary is never returned.
 */
package upload;

import http.server.ParsedRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 获取分片数据里的文件流
 *
 */
public class MultipartFileStream extends InputStream {
    public String fileName;
    public final InputStream source;
    public long length;
    /**
     * Counts bytes delivered so far; reads end once it reaches length.
     */
    public long position;

    public MultipartFileStream(ParsedRequest request) throws IOException {
        source = request.inputStream;
        long startBoundaryLength = -1;
        long headerLength = 0;
        String fileName = null;
        while (true) {
            byte[] lineBytes = readLine(source);
            if (lineBytes == null) break;
            if (startBoundaryLength == -1)
                startBoundaryLength = lineBytes.length + 4;
            headerLength += lineBytes.length;
            String headerLine = new String(lineBytes);
            String headerLineUpper = headerLine.toUpperCase();
            if (headerLineUpper.startsWith("Content-Disposition".toUpperCase())) {
                try {
                    int nameStart = headerLineUpper.indexOf("FILENAME=\"".toUpperCase());
                    if (nameStart >= 0) {
                        // Skips the ten characters of FILENAME=" and cuts from the original-case
                        // line so the name keeps its case; a missing closing quote throws inside
                        // the try and resets the name to null.
                        nameStart += 10;
                        fileName = headerLine.substring(nameStart);
                        fileName = fileName.substring(0, fileName.indexOf("\""));
                    }
                } catch (Exception ex) {
                    fileName = null;
                }
            }

            // The first Content-Type line is taken as the end of the part headers; the two reads
            // below consume the blank CRLF line before the data, and a missing name becomes 32 hex
            // digits.
            if (headerLineUpper.startsWith("Content-Type".toUpperCase())) {
                if (fileName == null)
                    fileName = UUID.randomUUID().toString().replaceAll("-", "");
                this.fileName = fileName;
                source.read();
                source.read();
                // Example: a 7-byte boundary line, a 50-byte disposition line and a 26-byte type
                // line give headerLength 83, so fileStart is 11 + 83 + 2 = 96, and a 1096-byte
                // body yields length 1000.
                long fileStart = startBoundaryLength + headerLength + 2;
                long fileEnd = request.contentLength;
                length = fileEnd - fileStart;
                return;
            }
        }
        // Reached only when the stream ends before any Content-Type line.
        throw new RuntimeException("文件上传失败");
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read() throws IOException {
        if (position >= length) {
            return -1;
        }
        int b = source.read();
        if (b != -1) position++;
        return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (position >= length) {
            return -1;
        }
        int read = source.read(buffer, off, (int) Math.min(len, length - position));
        if (read != -1) position += read;
        return read;
    }

    // 读取一行（以 \r\n 结尾，包含 \r\n），流结束时返回 null
    private static byte[] readLine(InputStream in) throws IOException {
        // A \r not followed by \n stays in the line and scanning continues; bytes read before end
        // of stream are dropped, because null is returned instead.
        ArrayList<Byte> bytes = new ArrayList<>();
        while (true) {
            int read = in.read();
            if (read == -1) {
                return null;
            }
            char c = (char) read;
            bytes.add((byte) c);
            if (c != '\r') {
                continue;
            }
            char next = (char) in.read();
            bytes.add((byte) next);
            if (next != '\n') {
                continue;
            }
            byte[] line = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
                line[i] = bytes.get(i);
            }
            return line;
        }
    }
}
