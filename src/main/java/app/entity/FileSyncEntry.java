/*
 * Plain data holder for one sync task: its target device, folder, name and creation time.
 */
package app.entity;

/** A media-sync task (table "file_sync_table"). */
public class FileSyncEntry {
    public String deviceId;
    public String deviceName;
    public String folderPath;
    public long createTime;
    public String name;
}
