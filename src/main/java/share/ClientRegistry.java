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
import com.alibaba.fastjson.JSONObject;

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
        JSONObject json = new JSONObject(true);
        json.put("cmd", 1);
        json.put("isLeft", isLeft);
        json.put("message", message);
        json.put("devName", devName);
        json.put("devType", devType);
        json.put("messageType", messageType);
        json.put("isClip", isClip);
        json.put("filePath", filePath);
        json.put("fileSize", fileSize);
        String text = json.toJSONString();
        synchronized (clients) {
            Iterator<ClientConnection> iterator = clients.iterator();
            while (iterator.hasNext()) {
                ClientConnection connection = iterator.next();
                if (!connection.closed) {
                    try {
                        connection.send(text);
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
