/*
 * Folder entry with a level, a file count and a child list, reporting item type 6; copies share
 * the same children list.
 */
package app.model;

import java.util.List;

public class FolderItem extends FileItem {

	public int level;
	public int fileCount;
	public List<FileItem> children;

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int getItemType() {
		return 6;
	}

	@Override
	public FolderItem copy() {
		return (FolderItem) super.copy();
	}
}
