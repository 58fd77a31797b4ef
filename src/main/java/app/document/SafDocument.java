/*
 * Holds a document uri together with the Context it was created with; it does no reading or
 * checking of its own.
 */
package app.document;

import android.content.Context;
import android.net.Uri;

/** A document uri with the context whose content resolver reaches it. */
public class SafDocument extends DocumentRef {
    public final Context context;
    public final Uri uri;

    public SafDocument(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }
}
