/*
 * Lets the folder list reach back, through a fixed reference, to the photo page that created it.
 */
package app.datacenter.media;

import adapter.FolderAdapter;

/**
 * Folder-list callback tied to the fragment that built the list.
 */
public class PhotoFolderCallback implements FolderAdapter.Callback {

    public final PhotoFragment fragment;

    public PhotoFolderCallback(PhotoFragment fragment) {
        this.fragment = fragment;
    }
}
