/*
 * File entry that adds size, name, MIME type, ordering and transfer fields to Item. Fields marked
 * @JSONField(serialize = false) are left out when fastjson serializes it. Equality and hashCode
 * use only path and name, replacing Item's key-based equality.
 */
package app.model;

import android.graphics.Bitmap;

import com.alibaba.fastjson.annotation.JSONField;
import app.lan.net.FileTransferSession;

import java.util.Arrays;

public class FileItem extends Item {

	public long size;
	public String name;
	public String thumbPath;
	public String mimeType;
	public int priority = 5;
	public long modified;
	public int order;
	@JSONField(serialize = false)
	public FileTransferSession transferState;

	@JSONField(serialize = false)
	public boolean loaded;
	@JSONField(serialize = false)
	public boolean visible = true;

	public int position;
	public boolean hidden;
	// Sent but not yet acknowledged by the receiver
	public boolean pending;
	public int imageIndex;

	@JSONField(serialize = false)
	public Bitmap icon;

	public FileItem() {
		enabled = false;
	}

	@Override
	public int getKind() {
		// Kind 3 for sent files and 4 for received ones, unlike Item's 1 and 2.
		return sent ? 3 : 4;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		FileItem that = (FileItem) obj;

		// Two null paths, or two null names, count as equal.
		return (this.path == that.path ||
				(this.path != null && this.path.equals(that.path)))
				&&
				(this.name == that.name ||
						(this.name != null && this.name.equals(that.name)));
	}

	public int hashCode() {
		return Arrays.hashCode(new Object[]{path, name});
	}

	public Object clone() {
		return copy();
	}

	public FileItem copy() {
		return (FileItem) super.copy();
	}

	public int getItemType() {
		// Returns priority, which defaults to 5; the subclasses return fixed types instead.
		return priority;
	}

	public int compareByName(FileItem item) {
		// Case-insensitive through toLowerCase; throws NullPointerException if either name is
		// null.
		return name.toLowerCase().compareTo(item.name.toLowerCase());
	}
}
