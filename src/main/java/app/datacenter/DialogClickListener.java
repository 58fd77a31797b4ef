/*
 * One click handler serves six kinds of button or row. The constructor that was called fixes the
 * mode and the owner and item types, and onClick casts them back for that mode. Modes 0 and 1
 * delete a sync entry or a token from the database, the adapter's list and the screen. Modes 2 and
 * 3 confirm a radio or check-list dialog, mode 4 moves the radio selection, and the remaining
 * branch opens a photo folder. Owner and item must have the types their constructor took, or the
 * casts in onClick throw ClassCastException.
 */
package app.datacenter;

import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.valdavex.lanshare.activity.FileSyncManagerActivity;
import com.valdavex.lanshare.activity.WebClientManagerActivity;

import adapter.FolderAdapter;
import app.media.MediaFolder;
import app.datacenter.media.PhotoFolderCallback;
import app.datacenter.media.PhotoFragment;
import app.dialog.InfoDialog;
import app.config.AppConfig;
import app.entity.FileSyncEntry;
import app.entity.TokenRecord;
import com.alibaba.fastjson.JSON;
import com.valdavex.lanshare.activity.SettingActivity;

public final class DialogClickListener implements View.OnClickListener {
    /**
     * Set only by the constructors, from 0 to 5. Mode 5 is handled by the default branch.
     */
    public final int mode;
    public final Object owner;
    public final Object item;
    public DialogClickListener(FileSyncManagerActivity.DeviceAdapter owner,FileSyncEntry item){mode=0;this.owner=owner;this.item=item;}
    public DialogClickListener(WebClientManagerActivity.TokenAdapter owner,TokenRecord item){mode=1;this.owner=owner;this.item=item;}
    public DialogClickListener(InfoDialog owner,InfoDialog.RadioListAdapter item){mode=2;this.owner=owner;this.item=item;}
    public DialogClickListener(InfoDialog owner,InfoDialog.CheckListAdapter item){mode=3;this.owner=owner;this.item=item;}
    public DialogClickListener(InfoDialog.RadioListAdapter owner,InfoDialog.ItemHolder item){mode=4;this.owner=owner;this.item=item;}
    public DialogClickListener(FolderAdapter owner,MediaFolder item){mode=5;this.owner=owner;this.item=item;}
    @Override
    public final void onClick(View v) {
        switch (mode){
            case 0:{
                FileSyncManagerActivity.DeviceAdapter owner=(FileSyncManagerActivity.DeviceAdapter)this.owner;
                FileSyncEntry entry=(FileSyncEntry) item;
                // The delete matches on device id, so every stored row for that device is removed.
                // The ?1 placeholder is bound from the argument array, and the same entry object
                // is then removed from the adapter's list.
                owner.activity.dbHelper.getWritableDatabase().execSQL("delete from file_sync_table where device_id = ?1",new Object[]{entry.deviceId});
                owner.devices.remove(entry);
                owner.notifyDataSetChanged();
                // Runs after the list has shrunk, so it sees the new size, which is zero after the
                // last row is deleted.
                owner.activity.updateEmptyView();
                break;
            }
            case 1:{
                WebClientManagerActivity.TokenAdapter owner=(WebClientManagerActivity.TokenAdapter)this.owner;
                TokenRecord token=(TokenRecord) item;
                // Deletes the token row by id and then drops the same record from the adapter's
                // list.
                owner.activity.dbHelper.getWritableDatabase().execSQL("delete from token where id = ?1 ",new Object[]{token.id});
                owner.tokens.remove(token);
                owner.notifyDataSetChanged();
                owner.activity.updateEmptyView();
                break;
            }
            case 2:{
                InfoDialog owner=(InfoDialog)this.owner;
                InfoDialog.RadioListAdapter adapter=(InfoDialog.RadioListAdapter) item;
                // The selection listener is optional. It receives the radio adapter's
                // selectedIndex, which mode 4 updates on each row tap. The dialog is dismissed in
                // either case.
                if (owner.selectionListener != null) {
                    owner.selectionListener.onSelect(adapter.selectedIndex);
                }
                owner.dismiss();
                break;
            }
            case 3: {
                InfoDialog owner=(InfoDialog)this.owner;
                InfoDialog.CheckListAdapter adapter=(InfoDialog.CheckListAdapter) item;
                if (owner.dismissListener != null) {
                    // The dismiss listener must be a FileTypeSelectListener, because its activity
                    // supplies the preferences that are written below.
                    FileTypeSelectListener listener=(FileTypeSelectListener)owner.dismissListener;
                    // The checked set replaces the global file types and is saved as JSON under
                    // search_file_types. apply writes the preferences asynchronously.
                    AppConfig.fileTypes = adapter.checked;
                    String fileTypes = JSON.toJSONString(AppConfig.fileTypes);
                    SettingActivity activity = listener.activity;
                    SharedPreferences.Editor editor = activity.settings.prefs.edit();
                    editor.putString("search_file_types", fileTypes);
                    editor.apply();
                }
                owner.dismiss();
                break;
            }
            case 4: {
                InfoDialog.RadioListAdapter owner=(InfoDialog.RadioListAdapter)this.owner;
                InfoDialog.ItemHolder holder=(InfoDialog.ItemHolder) item;
                // Both the old row and the new row are redrawn, so only one shows as selected. For
                // example, tapping row 3 while row 1 is selected refreshes rows 1 and 3. A
                // negative old index, meaning no earlier selection, is skipped.
                int oldPosition=owner.selectedIndex;
                owner.selectedIndex=holder.getAdapterPosition();
                if (oldPosition>=0) {
                    owner.notifyItemChanged(oldPosition);
                }
                owner.notifyItemChanged(owner.selectedIndex);
                break;
            }
            default: {
                FolderAdapter owner=(FolderAdapter)this.owner;
                MediaFolder folder=(MediaFolder) item;
                // The folder list is redrawn before the fragment is asked to change.
                owner.notifyDataSetChanged();
                if (owner.listener != null) {
                    PhotoFolderCallback listener = (PhotoFolderCallback)owner.listener;
                    PhotoFragment fragment = listener.fragment;
                    LinearLayoutManager layoutManager =
                            (LinearLayoutManager) fragment.recyclerView.getLayoutManager();
                    // The first visible row is stored in scrollPosition before the folder view
                    // opens.
                    fragment.scrollPosition = layoutManager.findFirstVisibleItemPosition();
                    // The click is ignored while a photo folder is already shown.
                    if (!fragment.folderShown) {
                        fragment.showPhotoFolder(folder);
                    }
                }
            }
        }
    }
}
