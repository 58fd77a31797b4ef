/*
 * Persists items in one SQLite table keyed by the item's key, mapping each Item subtype onto a
 * fixed 19-column row. saveMessage inserts rows and updateMessage rewrites them using the same
 * type-to-column mapping, so a change to one mapping must be matched in the other. deleteMessage
 * only sets the isdel flag, and findIdByToUser skips flagged rows. Schema version 3 applies, and
 * onUpgrade drops the table, losing every stored message.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.EmptyItem;
import app.model.FileItem;
import app.model.FolderItem;
import app.model.Item;
import app.model.MediaItem;

import app.io.LogUtil;

import java.util.Date;

public class MessageDbHelper extends SQLiteOpenHelper {
    public MessageDbHelper(Context context){
        super(context,"msg.db",null,3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The inserts in saveMessage pass values by position with no column list, so their 19
        // arguments must follow this column order exactly, and adding a column means extending
        // every insert.
        db.execSQL("create table if not exists LANShre_Msg " + "(id VARCHAR(32) primary key, content text, messageType INTEGER,isLeft INTEGER,header INTEGER,userName text,toUser text,createTime INTEGER,status INTEGER,dataVersion INTEGER,path VARCHAR(255),length INTEGER,_index INTEGER,stateMessage text,nextStep INTEGER,isVideo INTEGER,videoTime VARCHAR(19),isDir INTEGER,isdel INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS LANShre_Msg");
        onCreate(db);
    }
    /**
     * Picks a row layout by runtime type: FileItem subtypes first, then EmptyItem, then any other
     * Item as messageType 1. Every branch stamps createTime with the current time in milliseconds
     * and writes isdel as false. Errors, including a duplicate key, are logged and swallowed, so
     * the caller gets no signal that nothing was stored.
     */
    public void saveMessage(Item message) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            if (message instanceof FileItem) {
                FileItem fileMsg;
                // Item types 1 and 2 are stored as messageType 2 and must be MediaItem instances.
                // Type 6 must be a FolderItem and is stored with isDir true. Any other FileItem
                // becomes messageType 3. A failed cast is caught below and nothing is written.
                if (!(((FileItem) message).getItemType() == 2) && !(((FileItem) message).getItemType() == 1)) {
                    if (((FileItem) message).getItemType() == 6) {
                        FolderItem folderMsg = (FolderItem) message;
                        // Fields land in reused columns: key to id, path to content, sent to
                        // isLeft, progress to header, folder to userName, extra to toUser, mask to
                        // status, state to dataVersion, name to path, size to length, position to
                        // _index, thumbPath to stateMessage, visible to nextStep.
                        db.execSQL("insert into LANShre_Msg values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{folderMsg.key, folderMsg.path, 3, folderMsg.sent, Integer.valueOf(folderMsg.progress), folderMsg.folder, folderMsg.extra, new Date().getTime(), folderMsg.mask, Integer.valueOf(folderMsg.state), folderMsg.name, folderMsg.size, Integer.valueOf(folderMsg.position), folderMsg.thumbPath, folderMsg.visible, null, null, true, false});
                    } else {
                        fileMsg = (FileItem) message;
                        db.execSQL("insert into LANShre_Msg values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{fileMsg.key, fileMsg.path, 3, fileMsg.sent, Integer.valueOf(fileMsg.progress), fileMsg.folder, fileMsg.extra, new Date().getTime(), fileMsg.mask, Integer.valueOf(fileMsg.state), fileMsg.name, fileMsg.size, Integer.valueOf(fileMsg.position), fileMsg.thumbPath, fileMsg.visible, null, null, false, false});
                    }
                } else {
                    MediaItem media = (MediaItem) message;
                    // Only media rows fill isVideo and videoTime, from video and duration.
                    db.execSQL("insert into LANShre_Msg values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{media.key, media.path, 2, media.sent, Integer.valueOf(media.progress), media.folder, media.extra, new Date().getTime(), media.mask, Integer.valueOf(media.state), media.name, media.size, Integer.valueOf(media.position), media.thumbPath, media.visible, media.video, media.duration, false, false});
                }
            } else if (message instanceof EmptyItem) {
                // Placeholder rows get messageType -1 and keep only their tag, in toUser;
                // findIdByToUser looks these rows up.
                db.execSQL("insert into LANShre_Msg values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{message.key, null, -1, null, null, null, ((EmptyItem) message).tag, new Date().getTime(), null, null, null, null, null, null, null, null, null, false, false});
            } else {
                // Plain items have no file fields, so the columns from path through videoTime stay
                // null.
                db.execSQL("insert into LANShre_Msg values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{message.key, message.path, 1, message.sent, Integer.valueOf(message.progress), message.folder, message.extra, new Date().getTime(), message.mask, Integer.valueOf(message.state), null, null, null, null, null, null, null, false, false});
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("error", e);
        }
    }

    /**
     * Soft delete: the row stays and only isdel becomes 1. An unknown key matches nothing and
     * raises no error. Unlike saveMessage and updateMessage, a database exception here reaches the
     * caller.
     */
    public void deleteMessage(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "update LANShre_Msg set isdel = 1 where id = ?1 ";
        db.execSQL(sql, new Object[]{key});
    }
    /**
     * Rewrites every column except createTime for the row whose id equals the item's key. ?1 binds
     * the key and ?2 onward follow the argument array, so createTime keeps its insert value. isdel
     * is written as false, so updating a soft-deleted row makes it live again. An unknown key
     * matches no row and nothing changes.
     */
    public void updateMessage(Item message) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (message instanceof FileItem) {
                FileItem fileMsg;
                if ((((FileItem) message).getItemType() == 2 || ((FileItem) message).getItemType() == 1)) {
                        // Types 1 and 2 must be MediaItem; a failed cast is caught below and the
                        // row stays unchanged.
                        MediaItem media = (MediaItem) message;
                        db.execSQL("update LANShre_Msg set content = ?2,messageType = ?3,isLeft = ?4,header = ?5,userName = ?6,toUser = ?7,status = ?8,dataVersion = ?9,path = ?10,length = ?11,_index = ?12,stateMessage = ?13,nextStep = ?14,isVideo = ?15,videoTime = ?16,isDir = ?17,isdel = ?18 where id = ?1 ", new Object[]{media.key, media.path, 2, media.sent, Integer.valueOf(media.progress), media.folder, media.extra, media.mask, Integer.valueOf(media.state), media.name, media.size, Integer.valueOf(media.position), media.thumbPath, media.visible, media.video, media.duration, false, false});
                } else if (((FileItem) message).getItemType() == 6) {
                    FolderItem folderMsg = (FolderItem) message;
                    db.execSQL("update LANShre_Msg set content = ?2,messageType = ?3,isLeft = ?4,header = ?5,userName = ?6,toUser = ?7,status = ?8,dataVersion = ?9,path = ?10,length = ?11,_index = ?12,stateMessage = ?13,nextStep = ?14,isVideo = ?15,videoTime = ?16,isDir = ?17,isdel = ?18 where id = ?1 ", new Object[]{folderMsg.key, folderMsg.path, 3, folderMsg.sent, Integer.valueOf(folderMsg.progress), folderMsg.folder, folderMsg.extra, folderMsg.mask, Integer.valueOf(folderMsg.state), folderMsg.name, folderMsg.size, Integer.valueOf(folderMsg.position), folderMsg.thumbPath, folderMsg.visible, null, null, true, false});
                } else {
                    fileMsg = (FileItem) message;
                    db.execSQL("update LANShre_Msg set content = ?2,messageType = ?3,isLeft = ?4,header = ?5,userName = ?6,toUser = ?7,status = ?8,dataVersion = ?9,path = ?10,length = ?11,_index = ?12,stateMessage = ?13,nextStep = ?14,isVideo = ?15,videoTime = ?16,isDir = ?17,isdel = ?18 where id = ?1 ", new Object[]{fileMsg.key, fileMsg.path, 3, fileMsg.sent, Integer.valueOf(fileMsg.progress), fileMsg.folder, fileMsg.extra, fileMsg.mask, Integer.valueOf(fileMsg.state), fileMsg.name, fileMsg.size, Integer.valueOf(fileMsg.position), fileMsg.thumbPath, fileMsg.visible, null, null, false, false});
                }
            } else if (message instanceof EmptyItem) {
                // Updating a placeholder also clears every field other than messageType and
                // toUser.
                db.execSQL("update LANShre_Msg set content = ?2,messageType = ?3,isLeft = ?4,header = ?5,userName = ?6,toUser = ?7,status = ?8,dataVersion = ?9,path = ?10,length = ?11,_index = ?12,stateMessage = ?13,nextStep = ?14,isVideo = ?15,videoTime = ?16,isDir = ?17,isdel = ?18 where id = ?1 ", new Object[]{message.key, null, -1, null, null, null, ((EmptyItem) message).tag, null, null, null, null, null, null, null, null, null, false, false});
            } else {
                db.execSQL("update LANShre_Msg set content = ?2,messageType = ?3,isLeft = ?4,header = ?5,userName = ?6,toUser = ?7,status = ?8,dataVersion = ?9,path = ?10,length = ?11,_index = ?12,stateMessage = ?13,nextStep = ?14,isVideo = ?15,videoTime = ?16,isDir = ?17,isdel = ?18 where id = ?1 ", new Object[]{message.key, message.path, 1, message.sent, Integer.valueOf(message.progress), message.folder, message.extra, message.mask, Integer.valueOf(message.state), null, null, null, null, null, null, null, false, false});
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("error", e);
        }

    }

    /**
     * Returns the id of a live placeholder row whose toUser equals tag, or null if there is none.
     * With several matches, LIMIT 1 without ORDER BY returns one of them in no defined order.
     */
    public String findIdByToUser(String tag) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "select id from LANShre_Msg where isdel = 0 and messageType = -1 and toUser =?1 LIMIT 1 ";
        Cursor cursor = db.rawQuery(sql, new String[]{tag});
        if (cursor != null && cursor.moveToNext()) {
            String result = cursor.getString(0);
            cursor.close();
            return  result;
        } else{
            if (cursor != null) cursor.close();
            return null;
        }
    }

}
