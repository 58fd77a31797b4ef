/*
 * FileItem built from a content Uri. On API 19 and later, the constructor reads the document's
 * name and length through DocumentFile using App.instance. With a null Uri or an older API, path
 * and size keep their defaults; item type 9.
 */
package app.model;

import android.net.Uri;
import android.os.Build;

import com.valdavex.lanshare.App;

import androidx.documentfile.provider.DocumentFile;

public class UriItem extends FileItem {
	public transient Uri uri;
	public boolean fromMedia;

	public UriItem(Uri uri) {
		this.uri = uri;
		DocumentFile info = null;
		if (uri != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				info = DocumentFile.fromSingleUri(App.instance, uri);
			}
		}
		if (info == null) {
			return;
		}
		// The document name is stored in path, not in name.
		path = info.getName();
		size = info.length();
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int getItemType() {
		return 9;
	}

	@Override
	public UriItem copy() {
		return (UriItem) super.copy();
	}
}
