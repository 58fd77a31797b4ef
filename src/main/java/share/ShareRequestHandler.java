/*
 * Serves the LAN-sharing HTTP routes: each instance is fixed to one route by its type, and every
 * instance shares a ClientRegistry whose icon database, share database and token store back the
 * routes. checkAccessAndHandle wraps another handler and requires a passed token whenever free
 * access is off and the request path matches one of the registry's web path patterns. Routes look
 * up rows with parameterised queries, then reply with a file, raw bytes or JSON. The share route
 * also enforces expiry and records a download.
 */
package share;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdavex.lanshare.App;
import com.valdavex.lanshare.R;

import app.http.HttpPathException;
import app.http.NotFoundException;
import app.model.VideoItem;
import app.entity.TokenRecord;
import app.config.AppConfig;
import http.server.HttpResponse;
import http.server.ParsedRequest;
import http.server.RequestHandler;
import http.server.Router;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

public final class ShareRequestHandler implements RequestHandler {
    public final ClientRegistry store;
    /**
     * Chosen at construction and read on every request by handle, so one instance always serves
     * the same route.
     */
    public final int type;

    public ShareRequestHandler(ClientRegistry store, int type) {
        this.type = type;
        this.store = store;
    }

    @Override
    public void handle(ParsedRequest request, HttpResponse response) throws IOException {
        // 1 serves an APK file, 2 a token check, 3 a shared file, 4 sets a web name; any other
        // value serves an app icon.
        switch (type) {
            case 1:
                apkFile(request, response);
                break;
            case 2:
                getPass(request, response);
                break;
            case 3:
                shareDownload(request, response);
                break;
            case 4:
                setWebName(request, response);
                break;
            default:
                appIcon(request, response);
                break;
        }
    }

    /**
     * Every pattern is checked, so any single match without a passing token throws before the
     * wrapped handler runs; with no match, or with AppConfig.openFreePassword set, the handler
     * runs directly.
     */
    public void checkAccessAndHandle(ParsedRequest request, HttpResponse response, RequestHandler handler) throws IOException, InterruptedException, NoSuchAlgorithmException {
        if (!AppConfig.openFreePassword) {
            for (String pattern : store.webPaths) {
                if (Router.matchesPattern(pattern, request.clientInfo.path)) {
                    String token = null;
                    if (request.method.equalsIgnoreCase("POST"))
                        token = request.parameters.get("token");
                    else
                        token = request.parameters.get("token");
                    TokenRecord record = null;
                    // The assignment inside the condition runs only for a non-null token, so a
                    // missing token is rejected without a token lookup; a record passes only when
                    // its pass value is exactly 1.
                    if (token == null || (record = store.tokens.getToken(token)) == null || record.pass != 1) {
                        throw new HttpPathException(App.getResString(R.string.web_access_denied), "/");
                    }
                }
            }
        }
        handler.handle(request, response);
    }

    private void apkFile(ParsedRequest request, HttpResponse response) throws IOException {
        String path = null;
        String packageName = request.parameters.get("packageName");
        // Only icon rows whose isdel is 1 are served; any query error is printed and leaves path
        // null, which is then reported as not found.
        try (Cursor cursor = store.iconDb.getWritableDatabase().rawQuery("select * from icon where id = ?1 and isdel = 1 ", new String[]{packageName})) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int pathColumn = cursor.getColumnIndex("path");
                    path = cursor.getString(pathColumn);
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null path means either no matching row or a failed query, and a stored path whose file
        // has since been removed also gets a 404.
        if (path == null) {
            response.sendNotFound();
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            response.sendNotFound();
            return;
        }
        response.sendFile(file);
    }

    private void appIcon(ParsedRequest request, HttpResponse response) throws IOException {
        byte[] data = null;
        String packageName = request.parameters.get("packageName");
        // Uses the same icon lookup as apkFile but reads the data blob; when no row matches, data
        // stays null and is still handed to sendBytes.
        try (Cursor cursor = store.iconDb.getWritableDatabase().rawQuery("select * from icon where id = ?1 and isdel = 1 ", new String[]{packageName})) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int dataColumn = cursor.getColumnIndex("data");
                    data = cursor.getBlob(dataColumn);
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        response.sendBytes(data, "image/png");
    }

    private void getPass(ParsedRequest request, HttpResponse response) throws IOException {
        String token = request.parameters.get("token");
        TokenRecord record = store.tokens.getToken(token);
        // False both for an unknown token and for a record whose pass is anything other than 1.
        Boolean pass = (record != null && record.pass == 1);
        // The true argument makes fastjson keep keys in insertion order.
        JSONObject json = new JSONObject(true);
        json.put("pass", pass);
        response.sendText(json.toJSONString());
    }

    private void shareDownload(ParsedRequest request, HttpResponse response) throws IOException {
        String uuid = request.parameters.get("uuid");
        VideoItem share = null;
        // Only rows with isdel 0 count; the name column goes into share.path and the path column
        // into share.name, so share.name holds the filesystem path opened below, while mimeType
        // carries the uuid.
        try (Cursor cursor = store.shareDb.getWritableDatabase().rawQuery("select * from file_share where id = ?1 and isdel = 0 ", new String[]{uuid})) {
            if (cursor != null && cursor.moveToNext()) {
                share = new VideoItem();
                share.mimeType = uuid;
                share.path = cursor.getString(cursor.getColumnIndex("name"));
                share.name = cursor.getString(cursor.getColumnIndex("path"));
                share.favorite = cursor.getInt(cursor.getColumnIndex("downloaded")) == 1;
                share.duration = cursor.getInt(cursor.getColumnIndex("days"));
                share.modified = cursor.getLong(cursor.getColumnIndex("time"));
            }
        }
        // An unknown id and a row whose file no longer exists both end as NotFoundException.
        if (share == null) throw new NotFoundException();
        File file = new File(share.name);
        if (!file.exists()) {
            throw new NotFoundException();
        }
        // A days value of -1 makes a single-use share: the file is served while the downloaded
        // flag is 0, and once the flag is set every later request gets the expired text.
        if (share.duration == -1) {
            if (share.favorite) {
                response.sendBytes(App.getResString(R.string.file_expired).getBytes(), "text/plain; charset=UTF-8");
                return;
            }
        } else {
            Date queryDate = new Date(System.currentTimeMillis());
            Calendar c = Calendar.getInstance();//日历对象
            c.setTimeInMillis(share.modified);//设置分享创建时的毫秒时间戳
            // For example, a share created at noon on day 0 with days 3 expires at noon on day 3.
            c.add(Calendar.DAY_OF_YEAR, share.duration);//增加有效天数
            Date expiryDate = c.getTime();//获取增加天数后的日期

            // Expiry that is equal to or earlier than now counts as expired, so a request arriving
            // exactly at the expiry instant is refused.
            if (!expiryDate.after(queryDate)) {
                response.sendText(App.getResString(R.string.file_expired));
                return;
            }
        }
        response.sendFile(file);
        // The flag is written only after sendFile returns, so a send that throws leaves the row
        // undownloaded; timed shares also get the flag, but only the -1 branch reads it.
        ContentValues values = new ContentValues();
        values.put("downloaded", 1);
        store.shareDb.getWritableDatabase().update("file_share", values, "id=?", new String[]{uuid});
    }

    private void setWebName(ParsedRequest request, HttpResponse response) throws IOException {
        // The body must be a JSON object carrying webName, and the token parameter selects which
        // record renameToken changes; the reply is an empty body typed as JSON.
        String webName = JSON.parseObject(request.readBody()).getString("webName");
        String token = request.parameters.get("token");
        store.tokens.renameToken(token, webName);
        response.sendBytes("".getBytes(), "application/json");
    }

}
