package http.server;

import java.util.HashMap;

import app.config.AppConfig;

/**
 * File extension (lower case, without the dot) to MIME type, from AppConfig.mimeTable.
 */
public class MimeTypes {
	public static final HashMap<String, String> map = new HashMap<>();

	static {
		for (String[] entry : AppConfig.mimeTable) {
			map.put(entry[0].toLowerCase(), entry[1]);
		}
	}
}
