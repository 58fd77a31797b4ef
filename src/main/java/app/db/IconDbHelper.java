/*
 * Opens or creates the icon database with its single table, and rebuilds the table empty whenever
 * the version changes.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * App icons served to the web client: the APK path and the PNG bytes by package name.
 */
public class IconDbHelper extends SQLiteOpenHelper {
    public IconDbHelper(Context context) {
        super(context, "icon.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so SQLite rejects a second row with the same id instead of adding
        // it.
        db.execSQL("create table if not exists icon (id VARCHAR(255) primary key, path VARCHAR(255), data BLOB, isdel INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with every stored icon, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS icon");
        onCreate(db);
    }
}
