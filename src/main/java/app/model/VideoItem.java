/*
 * FileItem for videos with a duration and a favorite flag, reporting item type 7.
 */
package app.model;

public class VideoItem extends FileItem {

	public int duration;
	public boolean favorite;
	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int getItemType() {
		return 7;
	}

	@Override
	public VideoItem copy() {
		return (VideoItem) super.copy();
	}
}
