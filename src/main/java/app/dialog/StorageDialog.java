/*
 * Collects the currently mounted storage volumes into DirectoryEntry records and shows them
 * through a StorageAdapter. On API 24 and later it uses StorageManager.getStorageVolumes, reading
 * each path from getDirectory on API 30+ or by reflection on older releases. Below API 24 it
 * reaches the volume list entirely through reflection. The list is built once in onCreate, and the
 * adapter is refreshed only when the new list hashes differently from the one it holds.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

import app.base.BaseDialog;
import app.io.LogUtil;
import app.storage.DirectoryEntry;
import app.ui.picker.StorageAdapter;

/**
 * Lists mounted storage volumes in a StorageAdapter.
 */
public class StorageDialog extends BaseDialog implements StorageAdapter.StorageAdapterListener {

    public interface StorageListener {
    }

    public Context context;
    public RecyclerView storageView;
    public StorageListener listener;
    public StorageAdapter adapter;

    public StorageDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_select);
        storageView = findViewById(R.id.storage_dialog_recy);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        storageView.setLayoutManager(layoutManager);
        adapter = new StorageAdapter();
        storageView.setAdapter(adapter);
        // The dialog registers itself as the adapter's listener.
        adapter.listener = this;
        ArrayList<DirectoryEntry> volumes = new ArrayList<>();
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager storageManager = context.getSystemService(StorageManager.class);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                if (volume == null) {
                    continue;
                }
                // The description is read before the mount check. Volumes not in the MEDIA_MOUNTED
                // state are skipped.
                String name = volume.getDescription(context);
                if (!volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                    continue;
                }
                String uuid = volume.getUuid();
                boolean emulated = volume.isEmulated();
                try {
                    String path;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Android 11+
                        File directory = volume.getDirectory();
                        path = directory != null ? directory.getPath() : "";
                    } else {
                        // Older versions expose the path only through the hidden getPath()
                        String className = volume.getClass().getName();
                        // getDeclaredMethod sees only methods declared on the volume's runtime
                        // class itself, not inherited ones. setAccessible allows the call even
                        // when the method is not public.
                        Class<?> storageClass = Class.forName(className);
                        Method getPathMethod = storageClass.getDeclaredMethod("getPath");
                        getPathMethod.setAccessible(true);
                        path = (String) getPathMethod.invoke(volume);
                    }
                    // Volumes whose path is null or empty are left out.
                    if (LogUtil.isEmpty(path)) {
                        continue;
                    }
                    DirectoryEntry entry = new DirectoryEntry();
                    try {
                        // The StatFs calls have their own try, so a failure there is printed and
                        // the entry is still added.
                        StatFs statFs = new StatFs(path);
                        statFs.getAvailableBytes();
                        statFs.getTotalBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    entry.path = path;
                    entry.name = name;
                    entry.uuid = uuid;
                    entry.emulated = emulated;
                    entry.primary = volume.isPrimary();
                    volumes.add(entry);
                } catch (Exception e) {
                    // A failure while resolving one volume skips only that volume. The loop
                    // carries on with the next.
                    e.printStackTrace();
                }
            }
        } else {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Method getPath = volumeClass.getMethod("getPath");
                Object result = getVolumeList.invoke(storageManager);
                int length = Array.getLength(result);
                Method isPrimary = volumeClass.getMethod("isPrimary");
                Method getState = volumeClass.getMethod("getState");
                // The whole loop sits inside one try, so an exception on any volume ends the scan
                // and keeps only the entries added before it. A null from isPrimary would throw
                // when unboxed at the if.
                for (int i = 0; i < length; i++) {
                    Object volume = Array.get(result, i);
                    String path = (String) getPath.invoke(volume);
                    Boolean primary = (Boolean) isPrimary.invoke(volume);
                    String state = (String) getState.invoke(volume);
                    if (LogUtil.isEmpty(state) || !state.equals(Environment.MEDIA_MOUNTED)) {
                        continue;
                    }
                    String name;
                    // The label is chosen only by the primary flag.
                    if (primary) {
                        name = "内置储存";
                    } else {
                        name = "外置储存";
                    }
                    DirectoryEntry entry = new DirectoryEntry();
                    entry.path = path;
                    entry.name = name;
                    // On this branch the path doubles as the uuid, and emulated is always false.
                    entry.uuid = path;
                    entry.emulated = false;
                    entry.primary = primary;
                    volumes.add(entry);
                }
            } catch (Exception e) {
                LogUtil.error("", e);
            }
        }
        // Only refresh the adapter when the volume list changed
        if (volumes.hashCode() != adapter.items.hashCode()) {
            adapter.items = volumes;
            adapter.notifyDataSetChanged();
        }
    }
}
