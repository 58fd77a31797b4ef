/*
 * Keeps token records in one SQLite table keyed by id, with an ip, a name, a custom flag, a pass
 * value and a soft-delete flag. insertToken adds a row, getToken reads a live row back into a
 * TokenRecord, and renameToken changes only the name. onUpgrade drops and recreates the table, so
 * raising the version clears every token.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.io.LogUtil;

import app.entity.TokenRecord;

public class TokenDbHelper extends SQLiteOpenHelper  {
    public TokenDbHelper(Context context) {
        super(context, "token_list_new_v1.db", null,  1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String tableString = "create table if not exists token " + "(id VARCHAR(32) primary key,"+ "ip VARCHAR(16),"+"name VARCHAR(16)," + "custom INTEGER, " + "pass INTEGER, " +
                "isdel INTEGER)";
        db.execSQL(tableString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS token");
        onCreate(db);
    }

    /**
     * SQLiteDatabase.insert reports a failed insert, such as a duplicate id, by returning -1
     * rather than throwing, and that result is ignored here. custom is stored as 1 or 0, and isdel
     * starts at 0.
     */
    public void insertToken(String id, boolean custom, int pass, String ip, String name) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", id);
            contentValues.put("custom", custom ? 1 : 0);
            contentValues.put("pass", pass);
            contentValues.put("ip", ip);
            contentValues.put("name", name);
            contentValues.put("isdel", 0);
            db.insert("token", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("error", e);
        }

    }
    @SuppressLint("Range")
    public TokenRecord getToken(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "select * from token where id = ?1 and isdel = 0 ";
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        // Columns are read by position in create order: id, ip, name, custom, pass. A missing or
        // soft-deleted id gives null.
        if (cursor != null && cursor.moveToNext()) {
            String rowId = cursor.getString(0);
            String ip = cursor.getString(1);
            String name = cursor.getString(2);
            // the custom column is read but not kept in the record
            cursor.getInt(3);
            int pass = cursor.getInt(4);
            TokenRecord token = new TokenRecord();
            token.id = rowId;
            token.ip = ip;
            token.name = name;
            token.pass = pass;
            cursor.close();
            return token;
        }
        else{
            if (cursor != null) cursor.close();
            return null;
        }
    }
    public boolean renameToken(String id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        // Returns true when at least one row changed. The match ignores isdel, so a soft-deleted
        // token can still be renamed.
        return db.update("token", contentValues, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

}
