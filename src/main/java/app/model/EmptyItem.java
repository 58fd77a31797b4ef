/*
 * Placeholder item that starts disabled and reports kind -1; copy and clone return a shallow field
 * copy.
 */
package app.model;

public class EmptyItem extends Item {
	public String tag;
	public EmptyItem() {
		enabled = false;
	}

	public Item copy() {
		return (EmptyItem) super.copy();
	}

	@Override
	public int getKind() {
		return -1;
	}

	public Object clone() {
		return (EmptyItem) super.copy();
	}
}
