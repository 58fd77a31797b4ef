/*
 * Routes clicks on a file grid row to FileGridAdapter.toggleSelection, passing the holder, entry
 * and position captured when the row was bound.
 */
package adapter;

import android.view.View;

import app.model.FileItem;

public final class FileClickListener implements View.OnClickListener {

	public final int type;
	public final FileGridAdapter adapter;
	public final FileGridAdapter.EntryHolder holder;
	public final FileItem entry;
	public final int position;

	public FileClickListener(FileGridAdapter adapter, FileGridAdapter.EntryHolder holder, FileItem entry, int position, int type) {
		this.type = type;
		this.adapter = adapter;
		this.holder = holder;
		this.entry = entry;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		// Every type value, 0 or otherwise, makes the same toggleSelection call.
		switch (type) {
			case 0:
				adapter.toggleSelection(holder, entry, position);
				break;
			default:
				adapter.toggleSelection(holder, entry, position);
				break;
		}
	}

}
