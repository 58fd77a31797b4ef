package app.datacenter.media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.io.FileUtils;
import app.model.FileItem;
import app.model.FolderItem;

/**
 * One search run: FileUtils.search reports each file or folder whose name contains the keyword,
 * and it is collected in results. Setting keepSearching to false stops the run.
 */
public class MediaSearcher extends FileUtils.FileSearch {

    public final List<FileItem> results = new ArrayList<>();

    public MediaSearcher(String keyword) {
        super(keyword);
    }

    @Override
    public void onMatch(File file) {
        results.add(toItem(file));
    }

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
