/*
 * Carries out the option picked from showFileMenu for one file entry. menuType 0 reads the index
 * against the five-entry list (send, open, search, delete, cancel). menuType 1 reads it against
 * the seven-entry list (send, open, info, delete, two sharing links, cancel). The cancel index of
 * each list falls to the default branch.
 */
package app.datacenter.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.dialog.PropertiesDialog;
import app.dialog.InfoDialog;
import app.dialog.InputDialog;
import app.datacenter.ItemActionCallback;
import app.io.FileUtils;
import app.io.LogUtil;
import app.io.AppUtils;
import app.model.FileItem;
import app.model.UriItem;

import java.io.File;
import java.util.Collections;

public final class FileMenuClickListener implements InfoDialog.ItemClickListener {

    public final int menuType;
    public final FileListFragment fragment;
    public final FileItem entry;

    @Override
    public final void onItemClick(int index) {
        switch (menuType) {
            case 0:
                switch (index) {
                    case 0:
                        // Send hands the entry to the activity's selection.
                        fragment.activity.selectItem(entry);
                        break;
                    case 1:
                        // A UriItem from media opens in an external viewer, and any other UriItem
                        // is listed as a directory. Plain entries open through FileUtils.openFile
                        // from their name as a path.
                        if (entry instanceof UriItem) {
                            UriItem uriItem = (UriItem) entry;
                            if (uriItem.fromMedia) {
                                Activity host = (Activity) fragment.getContext();
                                Uri uri = uriItem.uri;
                                String path = entry.path;
                                try {
                                    Intent intent = new Intent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    String mimeType = FileUtils.findMimeByExtension(path);
                                    // On Android N and later, FileUtils.grantUriPermissions is
                                    // also called with the host, URI and intent.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        intent.setDataAndType(uri, mimeType);
                                        FileUtils.grantUriPermissions(host, uri, intent);
                                    } else {
                                        intent.setDataAndType(uri, mimeType);
                                    }
                                    host.startActivity(intent);
                                } catch (Exception e) {
                                    LogUtil.error("error", e);
                                }
                                break;
                            }
                            fragment.loadDirectory(entry);
                            break;
                        }
                        FileUtils.openFile((Activity) fragment.getContext(), new File(entry.name));
                        break;
                    case 2:
                        String searchDir = entry.name;
                        InputDialog dialog = new InputDialog(fragment.getContext(), false, "搜索文件", "", "请输入搜索内容");
                        // The entry's name is the directory handed to ItemActionCallback together
                        // with the search dialog.
                        dialog.listener = new ItemActionCallback(fragment, searchDir);
                        dialog.show();
                        break;
                    case 3:
                        // After confirmDelete's prompt, this acts on the whole current selection
                        // when there is one, and on this entry alone otherwise.
                        fragment.confirmDelete(!fragment.selectedEntries.isEmpty() ? fragment.selectedEntries : Collections.singletonList(entry));
                        break;
                    default:
                        break;
                }
                break;
            default:
                switch (index) {
                    case 0:
                        fragment.activity.selectItem(entry);
                        break;
                    case 1:
                        // Open reuses the menuType 0 handling.
                        new FileMenuClickListener(fragment, entry, 0).onItemClick(1);
                        break;
                    case 2:
                        new PropertiesDialog(fragment.getContext(), entry.name).show();
                        break;
                    case 3:
                        fragment.confirmDelete(!fragment.selectedEntries.isEmpty() ? fragment.selectedEntries : Collections.singletonList(entry));
                        break;
                    case 4:
                        // Both link entries use showValidDaysDialog: false for the IPv6 entry here
                        // and true for the IPv4 entry below.
                        AppUtils.showValidDaysDialog(false, entry, fragment.getContext());
                        break;
                    case 5:
                        AppUtils.showValidDaysDialog(true, entry, fragment.getContext());
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public FileMenuClickListener(FileListFragment fragment, FileItem entry, int menuType) {
        this.menuType = menuType;
        this.fragment = fragment;
        this.entry = entry;
    }
}
