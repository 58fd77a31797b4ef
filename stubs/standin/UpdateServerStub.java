// Stand-in for the app-update download server (the APK that AboutActivity's update fetches), which is not part of this project.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A tiny HTTP server on loopback that answers every GET with one file (application/octet-stream,
 * with its Content-Length, which the app's progress needs).
 * Run: java standin.UpdateServerStub FILE [port, default 8687]
 */
public class UpdateServerStub implements Runnable {
    public final ServerSocket serverSocket;
    public final File file;

    public UpdateServerStub(int port, File file) throws IOException {
        this.file = file;
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public UpdateServerStub start() {
        Thread thread = new Thread(this, "update-server-stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        // request line and headers, up to the empty line
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                if (line.size() == 0) break;
                line.reset();
            } else if (b != '\r') {
                line.write(b);
            }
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
