/*
 * Callback a Router route invokes with the parsed request and its response.
 */
package http.server;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface RequestHandler {
	void handle(ParsedRequest request, HttpResponse response) throws IOException, InterruptedException, NoSuchAlgorithmException;
}
