/*
 * Finds an existing persisted read grant on a document tree, or starts the system tree picker to
 * ask for one. The picker's result comes back to the activity under REQUEST_CODE.
 */
package app.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Storage Access Framework grants for storage volumes, and the root the file browser starts at.
 */
public final class DocumentPermissions {

    /**
     * Browse root: the primary external storage directory.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Request code of the document tree picker started by requestPermission.
     */
    public static final int REQUEST_CODE = 4010;

    /**
     * Returns the persisted grant whose tree covers the document uri (same document id), or null
     * when there is none.
     */
    public static UriPermission findPermission(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        // getDocumentId expects a document uri. The match is exact, so a grant on a parent tree
        // does not count for a document inside it.
        String documentId = DocumentsContract.getDocumentId(uri);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri granted = permission.getUri();
            // Write-only grants and non-tree grants are skipped, and the first matching grant is
            // returned.
            if (DocumentsContract.isTreeUri(granted) && permission.isReadPermission()
                    && documentId.equals(DocumentsContract.getTreeDocumentId(granted))) {
                return permission;
            }
        }
        return null;
    }

    /**
     * Opens the system document tree picker, starting at the given volume root where the system
     * allows it.
     */
    public static void requestPermission(Uri uri, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets the returned tree grant be kept across restarts.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // EXTRA_INITIAL_URI exists from API 26 onward. On older systems, or with a null uri, the
        // picker opens at its own default location.
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
