/*
 * Opens or creates the share database with one table of share records, and wipes that table
 * whenever the version changes.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shared download links: the file, whether it was downloaded, the valid days (-1 = one download)
 * and the creation time in milliseconds.
 */
public class ShareDbHelper extends SQLiteOpenHelper {
    public ShareDbHelper(Context context) {
        super(context, "file_share.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce the VARCHAR lengths, so longer ids and paths are still stored.
        // id being the primary key blocks duplicate ids.
        db.execSQL("create table if not exists file_share (id VARCHAR(32) primary key, name VARCHAR(255), path VARCHAR(255), downloaded INTEGER, days INTEGER, time INTEGER, isdel INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored share is lost on upgrade, and the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS file_share");
        onCreate(db);
    }
}
