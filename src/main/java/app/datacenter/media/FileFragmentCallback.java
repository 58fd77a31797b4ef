/*
 * Wraps the file list fragment as FileAdapter's selection listener; the constructor only stores
 * it.
 */
package app.datacenter.media;

import adapter.FileAdapter;

public class FileFragmentCallback implements FileAdapter.OnFileSelectListener {
    public final FileListFragment fragment;

    public FileFragmentCallback(FileListFragment fragment) {
        this.fragment = fragment;
    }
}
