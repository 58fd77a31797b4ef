package app.datacenter2;

import app.device.Device;
import app.dialog.DeviceSelectDialog;
import app.dialog.InfoDialog;
import app.model.EmptyItem;
import app.model.FileItem;
import app.model.Item;

import com.valdavex.lanshare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the clear-messages menu choices and the device picker for one chat fragment.
 */
public final class ChatDialogListener implements InfoDialog.ItemClickListener, DeviceSelectDialog.DeviceSelectCallback {
    public final ChatFragment owner;


    public ChatDialogListener(ChatFragment fragment, int variant) {
        this.owner = fragment;
    }

    // Each removed message also drops the EmptyItem whose tag matches its key
    @Override
    public void onItemClick(int itemIndex) {
        ChatFragment fragment = this.owner;
        switch (itemIndex) {
            case 0:
                // Mark every message deleted
                fragment.dbHelper.getWritableDatabase().execSQL("update LANShre_Msg set isdel = 1");
                // Rows are only flagged deleted, not removed; the in-memory list is emptied to
                // match.
                fragment.messages.clear();
                fragment.adapter.notifyDataSetChanged();
                return;
            case 1:
                // Remove messages that are neither files nor empty items
                List<Item> allMessages = new ArrayList<>(fragment.messages);
                List<Item> itemsToRemove = new ArrayList<>();
                Iterator<Item> it2 = fragment.messages.iterator();
                // This loop exits only through the return below, so this case never falls into the
                // next one.
                while (true) {
                    if (it2.hasNext()) {
                        Item item1 = it2.next();
                        if (item1 instanceof FileItem) {
                            continue;
                        } else if (!(item1 instanceof EmptyItem)) {
                            // Each removed message is dropped from the fragment, flagged deleted
                            // in the database, then taken out of the list, in that order.
                            fragment.removeMessage(item1.key);
                            fragment.dbHelper.deleteMessage(item1.key);
                            it2.remove();
                            Iterator<Item> it3 = allMessages.iterator();
                            while (true) {
                                if (it3.hasNext()) {
                                    Item item2 = it3.next();
                                    // Kind -1 is taken to mean EmptyItem; the cast below fails if
                                    // any other item reports that kind.
                                    if (item2.getKind() == -1) {
                                        EmptyItem emptyItem = (EmptyItem) item2;
                                        String key = item1.key;
                                        String tag = emptyItem.tag;
                                        // A null-safe comparison: a null key matches a null tag.
                                        // Only the first matching EmptyItem is collected per
                                        // message.
                                        if (key == tag || (key != null && key.equals(tag))) {
                                            itemsToRemove.add(emptyItem);
                                            break;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    } else {
                        fragment.messages.removeAll(itemsToRemove);
                        fragment.deleteMessages(itemsToRemove);
                        fragment.adapter.notifyDataSetChanged();
                        return;
                    }
                }
            case 2:
                // Remove file messages
                List<Item> allMessages2 = new ArrayList<>(fragment.messages);
                List<Item> itemsToRemove2 = new ArrayList<>();
                Iterator<Item> it4 = fragment.messages.iterator();
                while (it4.hasNext()) {
                    Item item3 = it4.next();
                    if (item3 instanceof FileItem) {
                        fragment.removeMessage(item3.key);
                        fragment.dbHelper.deleteMessage(item3.key);
                        it4.remove();
                        Iterator<Item> it5 = allMessages2.iterator();
                        while (true) {
                            if (it5.hasNext()) {
                                Item item4 = it5.next();
                                if (item4.getKind() == -1) {
                                    EmptyItem emptyItem2 = (EmptyItem) item4;
                                    String key = item3.key;
                                    String tag = emptyItem2.tag;
                                    if (key == tag || (key != null && key.equals(tag))) {
                                        itemsToRemove2.add(emptyItem2);
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
                fragment.messages.removeAll(itemsToRemove2);
                fragment.deleteMessages(itemsToRemove2);
                fragment.adapter.notifyDataSetChanged();
                return;
            case 3:
                // Remove file messages flagged 4 whose file is gone, and those flagged 16
                List<Item> allMessages3 = new ArrayList<>(fragment.messages);
                List<Item> itemsToRemove3 = new ArrayList<>();
                Iterator<Item> it6 = fragment.messages.iterator();
                while (it6.hasNext()) {
                    Item item5 = it6.next();
                    if (item5 instanceof FileItem) {
                        FileItem fileItem = (FileItem) item5;
                        // Flag 4 messages are removed only when their file no longer exists. A
                        // message carrying both 4 and 16 takes this branch, so it stays while its
                        // file exists.
                        if (fileItem.matchesAnyFlag(4)) {
                            // The item's name is used as the file path.
                            File file = new File(fileItem.name);
                            if (!file.exists()) {
                                fragment.removeMessage(item5.key);
                                fragment.dbHelper.deleteMessage(item5.key);
                                it6.remove();
                                Iterator<Item> it7 = allMessages3.iterator();
                                while (true) {
                                    if (it7.hasNext()) {
                                        Item item6 = it7.next();
                                        if (item6.getKind() == -1) {
                                            EmptyItem emptyItem3 = (EmptyItem) item6;
                                            String key = item5.key;
                                            String tag = emptyItem3.tag;
                                            if (key == tag || (key != null && key.equals(tag))) {
                                                itemsToRemove3.add(emptyItem3);
                                                break;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } else if (fileItem.matchesAnyFlag(16)) {
                            fragment.removeMessage(item5.key);
                            fragment.dbHelper.deleteMessage(item5.key);
                            it6.remove();
                            Iterator<Item> it8 = allMessages3.iterator();
                            while (true) {
                                if (it8.hasNext()) {
                                    Item item7 = it8.next();
                                    if (item7.getKind() == -1) {
                                        EmptyItem emptyItem4 = (EmptyItem) item7;
                                        String key = item5.key;
                                        String tag = emptyItem4.tag;
                                        if (key == tag || (key != null && key.equals(tag))) {
                                            itemsToRemove3.add(emptyItem4);
                                            break;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Any item index outside 0 to 3 does nothing.
                fragment.messages.removeAll(itemsToRemove3);
                fragment.deleteMessages(itemsToRemove3);
                fragment.adapter.notifyDataSetChanged();
                return;
            default:
        }
    }

    @Override
    public void onDeviceSelected(Device device) {
        ChatFragment fragment = this.owner;
        // A device with no address stands for all devices. It clears the selection and restores
        // the default hint and label.
        if (device.address == null) {
            fragment.inputEdit.setHint(fragment.getString(R.string.send_message_hint));
            fragment.devSelectView.setText(fragment.getString(R.string.all_devices));
            fragment.selectedDevice = null;
            return;
        }
        fragment.selectedDevice = device;
        // The hint format receives the device name as its only argument.
        fragment.inputEdit.setHint(String.format(fragment.getString(R.string.send_message_to), device.name));
        fragment.devSelectView.setText(device.name);
    }
}
