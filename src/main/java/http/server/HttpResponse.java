package http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.io.FileUtils;

/**
 * An HTTP/1.1 response written straight to the socket. The connection is closed after each
 * request, so every response carries "Connection: close".
 */
public class HttpResponse {
	public final Socket socket;
	public final OutputStream out;
	// {start, end} from the request's Range header, end -1 meaning the end of the file; null for a
	// whole-file response
	public long[] ranges;
	public boolean headersSent = false;
	public boolean finished = false;
	public int status = 200;
	public String statusText = "OK";
	public final List<String[]> headers = new ArrayList<>();

	public HttpResponse(Socket socket) throws IOException {
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	public void setHeader(String name, String value) {
		Iterator<String[]> it = headers.iterator();
		while (it.hasNext()) {
			if (it.next()[0].equalsIgnoreCase(name)) {
				it.remove();
			}
		}
		headers.add(new String[]{name, value});
	}

	public void addHeader(String name, String value) {
		headers.add(new String[]{name, value});
	}

	public StringBuilder buildHead() {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(status).append(' ').append(statusText).append("\r\n");
		boolean connection = false;
		for (String[] header : headers) {
			head.append(header[0]).append(": ").append(header[1]).append("\r\n");
			if (header[0].equalsIgnoreCase("Connection")) connection = true;
		}
		if (!connection) {
			head.append("Connection: close\r\n");
		}
		head.append("\r\n");
		return head;
	}

	private void writeHead() throws IOException {
		out.write(buildHead().toString().getBytes(StandardCharsets.UTF_8));
		headersSent = true;
	}

	public void sendBytes(byte[] data, String contentType) throws IOException {
		setHeader("Content-Type", contentType);
		setHeader("Content-Length", String.valueOf(data.length));
		writeHead();
		out.write(data);
		finish();
	}

	public void sendText(String text) throws IOException {
		sendBytes(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	// Sends a JSON text
	public void send(String json) throws IOException {
		sendBytes(json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	/**
	 * Sends an error status: kind 3 is a 302 redirect to the Location header set before, 4 is 404,
	 * 5 is 405, anything else 500. The text is the body.
	 */
	public void sendStatus(int kind, String text) throws IOException {
		switch (kind) {
			case 3:
				status = 302;
				statusText = "Found";
				break;
			case 4:
				status = 404;
				statusText = "Not Found";
				break;
			case 5:
				status = 405;
				statusText = "Method Not Allowed";
				break;
			default:
				status = 500;
				statusText = "Internal Server Error";
				break;
		}
		sendBytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	public void sendNotFound() throws IOException {
		sendStatus(4, "404 Not Found");
	}

	public void sendServerError() throws IOException {
		sendStatus(6, "500 Internal Server Error");
	}

	public void sendFile(File file) throws IOException {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String mimeType = dot >= 0 ? FileUtils.getMimeType(name.substring(dot + 1).toLowerCase()) : "application/octet-stream";
		long length = file.length();
		long start = 0;
		long end = length - 1;
		if (ranges != null) {
			start = ranges[0];
			if (ranges[1] >= 0 && ranges[1] < length) {
				end = ranges[1];
			}
			status = 206;
			statusText = "Partial Content";
			setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		long count = Math.max(0, end - start + 1);
		setHeader("Content-Type", mimeType);
		setHeader("Accept-Ranges", "bytes");
		setHeader("Content-Length", String.valueOf(count));
		writeHead();
		try (InputStream in = new FileInputStream(file)) {
			long skipped = 0;
			while (skipped < start) {
				long n = in.skip(start - skipped);
				if (n <= 0) break;
				skipped += n;
			}
			byte[] buf = new byte[64 * 1024];
			while (count > 0) {
				int read = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (read == -1) break;
				out.write(buf, 0, read);
				count -= read;
			}
		}
		finish();
	}

	/**
	 * Ends the response: when nothing was sent yet, an empty 200 goes out.
	 */
	public void finish() throws IOException {
		if (finished) return;
		if (!headersSent) {
			setHeader("Content-Length", "0");
			writeHead();
		}
		out.flush();
		finished = true;
	}
}
