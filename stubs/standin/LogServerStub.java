// Stand-in for the log-upload server (PayloadTask type 7's "uploadLogs" endpoint), which is not part of this project.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A tiny HTTP server on loopback. Each POST is stored in its own folder under dir: query.txt (the
 * request line's query) and every multipart part under its filename. It answers "ok", the word the
 * app looks for in the answer.
 * Run: java standin.LogServerStub [port, default 8686] [folder, default logs-received]
 */
public class LogServerStub extends LoopbackServer<LogServerStub> {
    public final File dir;
    public final AtomicInteger uploads = new AtomicInteger();

    public LogServerStub(int port, File dir) throws IOException {
        super(port, "log-server-stub");
        this.dir = dir;
    }

    void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        int length = 0;
        String boundary = null;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String lower = header.toLowerCase();
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            } else if (lower.startsWith("content-type:") && header.contains("boundary=")) {
                boundary = header.substring(header.indexOf("boundary=") + 9).trim();
            }
        }
        byte[] body = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(body, off, length - off);
            if (n < 0) throw new IOException("body cut short");
            off += n;
        }
        File target = new File(dir, "upload_" + uploads.incrementAndGet());
        target.mkdirs();
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        write(new File(target, "query.txt"), path.getBytes(StandardCharsets.UTF_8));
        if (boundary != null) {
            storeParts(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), target);
        }
        OutputStream out = socket.getOutputStream();
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(answer);
        out.flush();
    }

    /** Splits a multipart body at the delimiter lines and stores each part's content by filename. */
    static void storeParts(byte[] body, byte[] delimiter, File target) throws IOException {
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart >= body.length) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("filename=\"");
            String name = nameAt < 0 ? "part" : headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // the CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            write(new File(target, new File(name).getName()), content);
            start = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        File dir = new File(args.length > 1 ? args[1] : "logs-received");
        LogServerStub server = new LogServerStub(port, dir);
        System.out.println("Log server stand-in on http://127.0.0.1:" + server.port() + ", storing in " + dir.getAbsolutePath());
        server.run();
    }
}
