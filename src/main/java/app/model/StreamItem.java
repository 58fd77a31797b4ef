/*
 * FileItem wrapping an InputStream and a Semaphore, both transient so Java serialization skips
 * them; item type 8, and copies share the same stream and lock.
 */
package app.model;

import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class StreamItem extends FileItem {

	public transient InputStream stream;
	public transient Semaphore lock;

	public StreamItem(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int getItemType() {
		return 8;
	}

	@Override
	public StreamItem copy() {
		return (StreamItem) super.copy();
	}
}
