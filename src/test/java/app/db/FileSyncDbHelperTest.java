/*
 * Inserts one raw row into file_sync_table through the helper's writable database, then checks
 * that loadAllFiles turns it into exactly one FileSyncEntry with each column in its matching
 * field.
 */
package app.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.entity.FileSyncEntry;

@RunWith(RobolectricTestRunner.class)
public class FileSyncDbHelperTest {
    @Test
    public void loadAllFilesReadsEachColumnIntoItsField() {
        FileSyncDbHelper helper = new FileSyncDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("device_id", "dev1");
        row.put("device_name", "Phone");
        row.put("folder_path", "/sdcard/DCIM/Camera");
        row.put("create_time", 1700000000123L);
        row.put("name", "Camera");
        // Writing through SQLiteDatabase directly, not a helper method, means only the read path
        // is under test.
        db.insert("file_sync_table", null, row);

        List<FileSyncEntry> entries = helper.loadAllFiles();
        assertEquals(1, entries.size());
        FileSyncEntry entry = entries.get(0);
        assertEquals("dev1", entry.deviceId);
        assertEquals("Phone", entry.deviceName);
        assertEquals("/sdcard/DCIM/Camera", entry.folderPath);
        // 1700000000123 is larger than an int can hold, so this equality shows create_time is read
        // as a long and not truncated.
        assertEquals(1700000000123L, entry.createTime);
        assertEquals("Camera", entry.name);
    }
}
