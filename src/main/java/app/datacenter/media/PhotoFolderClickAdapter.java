package app.datacenter.media;

import adapter.FolderAdapter;

/**
 * Folder-list callback tied to the fragment that built the list.
 */
public class PhotoFolderClickAdapter implements FolderAdapter.Callback {

    public final PhotoFragment fragment;

    public PhotoFolderClickAdapter(PhotoFragment fragment) {
        this.fragment = fragment;
    }
}
