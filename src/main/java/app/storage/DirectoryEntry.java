/*
 * Value type for a storage volume: equality covers all five fields, so two entries match only when
 * path, name, uuid and both flags agree, with null strings equal to null.
 */
package app.storage;

import java.util.Objects;

/**
 * One mounted storage volume as listed by StorageDialog: its root path, display name, volume uuid
 * and whether it is emulated or the primary volume.
 */
public class DirectoryEntry {

    public String path;
    public String name;
    public String uuid;
    public boolean emulated;
    public boolean primary;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectoryEntry)) {
            return false;
        }
        DirectoryEntry other = (DirectoryEntry) obj;
        return emulated == other.emulated && primary == other.primary && Objects.equals(path, other.path)
                && Objects.equals(name, other.name) && Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries hash alike in sets and maps.
        return Objects.hash(path, name, uuid, emulated, primary);
    }
}
