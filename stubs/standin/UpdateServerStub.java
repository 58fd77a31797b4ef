// Stand-in for the app-update download server (the APK that AboutActivity's update fetches), which is not part of this project.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A tiny HTTP server on loopback that answers every GET with one file (application/octet-stream,
 * with its Content-Length, which the app's progress needs).
 * Run: java standin.UpdateServerStub FILE [port, default 8687]
 */
public class UpdateServerStub extends LoopbackServer<UpdateServerStub> {
    public final File file;

    public UpdateServerStub(int port, File file) throws IOException {
        super(port, "update-server-stub");
        this.file = file;
    }

    void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        // request line and headers, up to the empty line
        while (!readLine(in).isEmpty()) {
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        try (FileInputStream data = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = data.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8687;
        UpdateServerStub server = new UpdateServerStub(port, file);
        System.out.println("Update server stand-in on http://127.0.0.1:" + server.port() + ", serving " + file.getAbsolutePath());
        server.run();
    }
}
