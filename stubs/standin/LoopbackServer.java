// Shared part of the stand-in servers in this folder (LogServerStub, UpdateServerStub), which are not part of this project.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A tiny HTTP server on loopback: accepts one connection at a time and hands it to handle.
 * S is the subclass itself, so that start() gives it back with its own type.
 */
public abstract class LoopbackServer<S extends LoopbackServer<S>> implements Runnable {
    public final ServerSocket serverSocket;
    private final String threadName;

    protected LoopbackServer(int port, String threadName) throws IOException {
        this.threadName = threadName;
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @SuppressWarnings("unchecked")
    public S start() {
        Thread thread = new Thread(this, threadName);
        thread.setDaemon(true);
        thread.start();
        return (S) this;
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

    /** Answers one request on the accepted socket. */
    abstract void handle(Socket socket) throws IOException;

    /** One line of the request head, without its CR LF ("" for the empty line that ends the headers, and at the end). */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }
}
