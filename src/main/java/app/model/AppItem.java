package app.model;

public class AppItem extends FileItem {

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int getItemType() {
		// Fixed type code, replacing FileItem's priority-based value.
		return 3;
	}

	@Override
	public AppItem copy() {
		return (AppItem) super.copy();
	}

}
