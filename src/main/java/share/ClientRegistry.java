package share;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.db.IconDbHelper;
import app.db.ShareDbHelper;
import app.db.TokenDbHelper;
import app.io.IoUtils;
import app.websocket.ClientConnection;
import json.JsonBuilder;

/**
 * The web side's state: the connected browser clients, the paths that need a token, the tokens,
 * the app icons and the shared links.
 */
public class ClientRegistry {
    public static final Vector<ClientConnection> clients = new Vector<>();

    // Route patterns that need a valid token
    public final List<String> webPaths = new ArrayList<>();
    public final TokenDbHelper tokens;
    public final IconDbHelper iconDb;
    public final ShareDbHelper shareDb;

    public ClientRegistry(Context context) {
        tokens = new TokenDbHelper(context);
        iconDb = new IconDbHelper(context);
        shareDb = new ShareDbHelper(context);
    }

    /**
     * Mirrors a chat line to every connected browser as a cmd 1 message. Closed clients and
     * clients whose send fails are dropped.
     */
    public static void addMessage(String message, String devName, String filePath, int devType,
                                  int messageType, String fileSize, boolean isLeft, boolean isClip) {
        JsonBuilder builder = new JsonBuilder();
        builder.values.put("cmd", 1);
        builder.values.put("isLeft", isLeft);
        builder.values.put("message", message);
        builder.values.put("devName", devName);
        builder.values.put("devType", devType);
        builder.values.put("messageType", messageType);
        builder.values.put("isClip", isClip);
        builder.values.put("filePath", filePath);
        builder.values.put("fileSize", fileSize);
        String json = builder.build();
        synchronized (clients) {
            Iterator<ClientConnection> iterator = clients.iterator();
            while (iterator.hasNext()) {
                ClientConnection connection = iterator.next();
                if (!connection.closed) {
                    try {
                        connection.send(json);
                        continue;
                    } catch (IOException e) {
                        IoUtils.closeQuietly(connection);
                    }
                }
                iterator.remove();
            }
        }
    }
}
