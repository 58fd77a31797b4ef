/*
 * Audio track entry that only fixes its item type and narrows clone and copy to AudioItem.
 */
package app.model;

public class AudioItem extends FileItem {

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
	public AudioItem copy() {
		return (AudioItem) super.copy();
	}

}
