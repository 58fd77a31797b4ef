/*
 * Base model item. equals compares key alone; copy is a shallow Object.clone, and clone delegates
 * to it so subclasses only override copy.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;

public class Item implements Serializable, Cloneable {

	public String key;
	public int progress = 0;
	public int mask = 2;
	public int state = 0;
	public String path;
	public boolean sent;
	public boolean enabled = true;

	public String folder;
	public String extra;
	public Date date = new Date();
	public boolean selected;

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Item) {
			Item another = (Item) obj;
			// Throws NullPointerException when this item's key is null.
			return key.equals(another.key);
		}
		return false;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public Item copy() {
		try {
			return (Item) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable, since the class implements Cloneable.
			throw new AssertionError();
		}
	}

	public boolean matchesAnyFlag(int... flags) {
		for (int flag : flags) {
			// Example: with the default mask 2, flags (1, 6) give 1 & 2 = 0, then 6 & 2 = 2 > 0,
			// so the result is true.
			if ((flag & mask) > 0) {
				return true;
			}
		}
		return false;
	}

	public int getKind() {
		return sent ? 1 : 2;
	}
}
