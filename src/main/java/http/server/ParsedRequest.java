/*
 * Adds the request method, a parameter map and a lazily read body to HttpRequest, and turns the
 * Range header into start and end offsets for the response.
 */
package http.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import upload.LimitedInputStream;
import app.io.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParsedRequest extends HttpRequest {
	public static final Logger LOG = LoggerFactory.getLogger(ParsedRequest.class);
	public String method;
	public final Map<String, String> parameters = new LinkedHashMap<>();
	private String cachedBody;
	private boolean bodyRead;
	public ParsedRequest(Socket socket) throws IOException {
		super(socket);
	}
	public long[] getRanges() {
			// 检查是否需要断点续传
			String range = headers.get("Range");
			try {
				if (!LogUtil.isBlank(range)) {
					// "Range": "bytes=0-661"
					range = range.substring(6);
					String[] value = range.split("-");
					long start = value.length >= 1 ? Long.parseLong(value[0]) : 0;
					long end = value.length >= 2 ? Long.parseLong(value[1]) : -1;
					return new long[] { start, end };
				}
			} catch (Exception e) {
				LOG.error("异常 ", e);
			}
		return null;
	}
	public String readBody() throws IOException {
		// The body can be read from the stream once; later calls get the same text
		if (bodyRead) return cachedBody;
		String body = null;
		LimitedInputStream requestBody= null;
			// Only GET and POST with a nonzero Content-Length get a body; method must be set by
			// the parser first, otherwise the result is null.
			if ("POST".equalsIgnoreCase(method) || "GET".equalsIgnoreCase(method)) {
				int limit = (int) contentLength;
				if (limit != 0) {
					requestBody = new LimitedInputStream(inputStream, limit);
				}
			}
			if (requestBody != null) {
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				while (true) {
					int read = requestBody.read(buffer);
					if (read == -1) break;
					raw.write(buffer, 0, read);
				}
				body = raw.toString("UTF-8");
			}
			// A null result is cached too, so later calls never touch the stream again.
			cachedBody = body;
			bodyRead = true;
			return body;
	}
}
