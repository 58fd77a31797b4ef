/*
 * Turns an HTTP request into a long-lived WebSocket session. The connection object answers the
 * handshake, and the browser is then entered both in ClientRegistry and, as a pseudo-device, in
 * LANService's device list. After that the request's own thread reads frames in a loop until the
 * connection closes. Drawing frames are processed inline, and chat frames become Items handed to
 * LANService. The finally block reverses the registration on every exit, so a browser that drops
 * is removed from both lists.
 */
package app.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.service.LANService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import app.datacenter.PayloadTask;
import app.device.Device;
import app.entity.TokenRecord;
import app.io.LogUtil;
import app.model.Item;
import http.server.HttpResponse;
import http.server.ParsedRequest;
import http.server.RequestHandler;
import share.ClientRegistry;

/**
 * The WebSocket upgrade: the browser joins ClientRegistry.clients (chat lines, cmd 1, and the
 * theme, cmd 3) and the device list as a web client (state 4) that chat texts reach. A frame from
 * the browser is a drawing (with "action", PayloadTask type 8) or a chat text ("message").
 * The connection is held until the browser leaves.
 */
public class WebSocketHandler implements RequestHandler {
	public static final int STATE_WEB = 4;
	// RFC 6455: the accept key is the SHA-1 of the client's key followed by this GUID
	public static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	@Override
	public void handle(ParsedRequest request, HttpResponse response) throws IOException, NoSuchAlgorithmException {
		ClientConnection connection = new ClientConnection(request.headers.get("Sec-WebSocket-Key") + WEBSOCKET_GUID, request.socket);
		// The 101 answer was written by the connection; nothing more goes out as HTTP
		response.headersSent = true;
		response.finished = true;
		LANService service = LANService.instance;
		Device device = new Device();
		device.address = request.getClientIp();
		device.id = request.socket.getPort();
		device.port = device.id;
		device.name = "Web";
		String token = request.parameters.get("token");
		// A token whose record holds a non-empty name replaces the default "Web". Without the
		// service or a token parameter, the name stays "Web".
		if (service != null && token != null) {
			TokenRecord record = service.webServer.store.tokens.getToken(token);
			if (record != null && record.name != null && !record.name.isEmpty()) {
				device.name = record.name;
			}
		}
		device.state = STATE_WEB;
		device.online = true;
		device.lastSeen = System.currentTimeMillis();
		device.client = connection;
		// Built once, before registration, so the finally block removes exactly the entry added
		// below.
		String key = device.address + ":" + device.id;
		ClientRegistry.clients.add(connection);
		if (service != null) {
			service.deviceManager.addDevice(device);
		}
		try {
			while (!connection.closed) {
				String text = connection.readMessage();
				// No text this round; the loop checks closed again.
				if (text == null) continue;
				JSONObject json = JSON.parseObject(text);
				// "action" is tested first, so a frame carrying both keys counts as a drawing.
				if (json.containsKey("action")) {
					// on this connection's thread, so its strokes are drawn and relayed in order
					new PayloadTask(text, connection).run();
				} else if (json.containsKey("message") && service != null) {
					// A chat frame becomes an Item with mask 4, the sender's name as folder and
					// the text in path. It is added only while LANService exists.
					Item item = new Item();
					item.key = LogUtil.newId();
					item.mask = 4;
					item.folder = device.name;
					item.path = json.getString("message");
					item.sent = true;
					item.progress = device.type;
					service.addItem(item);
				}
			}
		} catch (IOException e) {
			// the browser left
		} finally {
			// Runs after a normal close, after an IOException, and after a runtime error such as
			// fastjson failing on a malformed frame. In every case the connection is closed and
			// unregistered.
			connection.close();
			ClientRegistry.clients.remove(connection);
			if (service != null) {
				service.deviceManager.removeDevice(key);
			}
		}
	}
}
