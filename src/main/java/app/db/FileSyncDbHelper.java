/*
 * Stores device sync entries in one SQLite table and reads them all back as FileSyncEntry objects.
 * onCreate builds the table on first open. onUpgrade drops and rebuilds it, so raising the schema
 * version past 1 discards every stored entry.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.entity.FileSyncEntry;

public class FileSyncDbHelper extends SQLiteOpenHelper {
    public FileSyncDbHelper(Context context){
        super(context,"file_sync_data.db",null,1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // device_id is the primary key, so SQLite rejects a second row for the same device.
        db.execSQL("create table if not exists file_sync_table " + "(device_id VARCHAR(32) primary key, device_name VARCHAR(255), folder_path VARCHAR(255), create_time INTEGER, name VARCHAR(255))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS file_sync_table");
        onCreate(db);
    }
    public List<FileSyncEntry> loadAllFiles() {
        String sql = "select * from file_sync_table";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        List<FileSyncEntry> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor
                    .moveToNext()) {
                // Columns are read by position in the order the create statement declares them, 0
                // device_id through 4 name, so reordering the schema shifts every field.
                String deviceId = cursor.getString(0);
                String deviceName = cursor.getString(1);
                String folderPath = cursor.getString(2);
                long createTime = cursor.getLong(3);
                String name = cursor.getString(4);
                FileSyncEntry entry = new FileSyncEntry();
                entry.deviceId = deviceId;
                entry.deviceName = deviceName;
                entry.folderPath = folderPath;
                entry.createTime = createTime;
                entry.name = name;
                result.add(entry);
            }
            cursor.close();
        }

        // An empty table or a null cursor both give an empty list, never null.
        return result;
    }
}
