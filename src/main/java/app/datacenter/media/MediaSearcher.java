/*
 * Collects the hits of one file search and can narrow them by type. FileUtils.search calls onMatch
 * for each hit. onMatch applies the types filter through isChosenType, which maps the file's
 * extension to a MIME type and compares it with the prefixes in TYPE_MIMES. toItem then turns the
 * file into a list item. Callers read results once the search has returned.
 */
package app.datacenter.media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.io.FileUtils;
import app.model.FileItem;
import app.model.FolderItem;

/**
 * One search run: FileUtils.search reports each file or folder whose name contains the keyword,
 * and it is collected in results. Setting keepSearching to false stops the run. With types set
 * (the settings' search file types), only files of a chosen type are kept.
 */
public class MediaSearcher extends FileUtils.FileSearch {

    /**
     * MIME types (or their start) of each search file type, in the order of the settings' list
     * (R.array.search_file_type_names): images, videos, audio, documents, archives, apps.
     */
    public static final String[][] TYPE_MIMES = {
            {"image/"},
            {"video/"},
            {"audio/"},
            {"text/", "application/pdf", "application/msword", "application/vnd.ms-", "application/vnd.openxmlformats-officedocument",
                    "application/rtf", "application/vnd.ms-works", "application/json"},
            {"application/x-zip-compressed", "application/x-rar-compressed", "application/x-7z-compressed", "application/x-tar",
                    "application/x-gtar", "application/x-gzip", "application/x-compress", "application/java-archive"},
            {"application/vnd.android.package-archive"}
    };

    /**
     * Filled in match order. Nothing here synchronizes it, so read it only after the search has
     * finished.
     */
    public final List<FileItem> results = new ArrayList<>();
    /** Chosen types, indexed as TYPE_MIMES; null keeps every match (search by name). */
    public boolean[] types;

    public MediaSearcher(String keyword) {
        super(keyword);
    }

    @Override
    public void onMatch(File file) {
        // With a filter set, folders never pass, because only a plain file is checked for its
        // type.
        if (types == null || (file.isFile() && isChosenType(file.getName()))) {
            results.add(toItem(file));
        }
    }

    public boolean isChosenType(String name) {
        String mime = FileUtils.findMimeByExtension(name);
        // A name that maps to no MIME type is never kept.
        if (mime.isEmpty()) {
            return false;
        }
        // Both bounds are checked, so a types array of any length works. Extra entries are
        // ignored, missing ones count as not chosen, and an empty array keeps nothing. Example:
        // with types {false, false, true}, a name that maps to audio/mpeg matches the prefix
        // audio/ at index 2.
        for (int i = 0; i < types.length && i < TYPE_MIMES.length; i++) {
            if (!types[i]) {
                continue;
            }
            for (String prefix : TYPE_MIMES[i]) {
                if (mime.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Folders become FolderItem and everything else FileItem. Size is 0 for anything that is not a
     * plain file.
     */
    public static FileItem toItem(File file) {
        FileItem item = file.isDirectory() ? new FolderItem() : new FileItem();
        item.name = file.getAbsolutePath();
        item.path = file.getName();
        item.size = file.isFile() ? file.length() : 0L;
        item.modified = file.lastModified();
        item.hidden = file.isHidden();
        return item;
    }
}
