/*
 * Wraps one accepted socket with its streams, peer address and a case-insensitive header map that
 * the request parser fills through addHeader. Adding a header keeps derived state current:
 * Content-Length is parsed into contentLength, which the subclass's readBody uses as the number of
 * bytes to read.
 */
package http.server;

import net.ClientInfo;
import app.io.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequest {
	public final ClientInfo clientInfo;
	public final Socket socket;
	public final InputStream inputStream;
	public final OutputStream outputStream;
	public long contentLength = 0;
	/**
	 * Case-insensitive ordering makes "content-length" and "Content-Length" one key, so a repeated
	 * header replaces the earlier value.
	 */
	public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public String remoteAddress;

	public void addHeader(String name, String value) {
		headers.put(name, value);
		if ("Content-Length".equalsIgnoreCase(name)) {
			// 处理Content-Length头
			contentLength = Long.parseLong(value.replaceAll("[\\s+\\t\\n\\r]", ""));
		} else if ("referer".equalsIgnoreCase(name)) {
			parseReferer(value);
		}
	}

	protected void parseReferer(String referer) {
		if (referer == null || referer.isEmpty()) {
			return;
		}
		if (!referer.contains("://")) {
			return;
		}
		int start = 0;
		// 找到第一个冒号，判断协议
		String protocol = referer.substring(start, referer.indexOf("://"));
		start += protocol.length() + 3;
		// 找到“/”，省略参数
		int pathStart = referer.indexOf('/', start);
		if (pathStart == -1) {
			pathStart = referer.length();
		}
		String host = referer.substring(start, pathStart);
		String hostname = host;
		int port = hostname.lastIndexOf(':');
		int ipEnd = hostname.lastIndexOf(']');
		// A ']' marks a bracketed IPv6 host whose own colons come before it, so only a colon after
		// the bracket counts as a port separator.
		if (ipEnd != -1) {
			hostname = hostname.substring(0, ipEnd + 1);
			if (port <= ipEnd) {
				if (protocol.equals("ws")) {
					port = 80;
				} else if (protocol.equals("http")) {
					port = 80;
				}
			} else {
				port = Integer.parseInt(host.substring(port + 1));
			}
		} else {
			int portIndex = hostname.indexOf(':');
			if (portIndex == -1) {
				if (protocol.equals("ws")) {
					port = 80;
				} else if (protocol.equals("http")) {
					port = 80;
				}
			} else {
				hostname = hostname.substring(0, portIndex);
				port = Integer.parseInt(host.substring(portIndex + 1));
			}
		}
		String path = "";
		if (pathStart < referer.length()) {
			path = referer.substring(pathStart);
		}
		String query = "";
		if (referer.contains("?")) {
			query = referer.substring(referer.indexOf("?"));
		}
	}

	public String getClientIp() {
		// The first header that is present, not blank and not exactly "unknown" wins;
		// X-Forwarded-For is returned whole, so a proxy chain yields its full comma-separated
		// list.
		String ip = headers.get("X-Real-IP");
		if (LogUtil.isBlank(ip) || "unknown".equals(ip)) {
			ip = headers.get("X-Forwarded-For");
			if (LogUtil.isBlank(ip) || "unknown".equals(ip)) {
				ip = this.remoteAddress;
			}
		}
		return ip;
	}

	public HttpRequest(Socket socket) throws IOException {
		this.socket = socket;
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
		this.clientInfo = new ClientInfo();
		// getHostName may do a reverse DNS lookup, so construction can block on name resolution;
		// remoteAddress keeps the numeric form.
		clientInfo.hostName = socket.getInetAddress().getHostName();
		clientInfo.port = socket.getPort();
		this.remoteAddress = socket.getInetAddress().getHostAddress();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public void setContentLength(long value) {
		contentLength = value;
		headers.put("Content-Length", "" + contentLength);
	}
}
