/*
 * Returns a SafDocument for a uri that DocumentsContract accepts as a document uri, and null for
 * any other uri.
 */
package app.document;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/** A document reached through the storage access framework. */
public abstract class DocumentRef {
    /** The document behind a document uri, or null when the uri is not one. */
    public static DocumentRef fromUri(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return null;
        }
        return new SafDocument(context, uri);
    }
}
