/*
 * Serves the media authority from memory. insert appends a row to a list keyed by the uri's path
 * and gives it an _id. query returns every row under that path with only the requested columns, in
 * insertion order, ignoring selection, arguments and sort order. The other operations do nothing,
 * returning null or 0.
 */
package app.datacenter.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test double of the "media" provider: rows inserted per table path, queried back by projection. */
public class MediaStoreProvider extends ContentProvider {
    final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
        // _id is the row's one-based position, e.g. 1 for the first insert; the returned uri ends
        // with the same number.
        values.put("_id", (long) rows.size() + 1);
        rows.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Callers must pass a projection; a requested column that a row lacks comes back as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        List<ContentValues> rows = tables.get(uri.getPath());
        if (rows != null) {
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
