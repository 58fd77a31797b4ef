/*
 * Acts on the chat page's clear-messages menu and its device picker. onItemClick maps a menu index
 * to one of four purges: flag every message deleted, or remove the text, file or stale-file
 * messages one at a time. Each one-at-a-time purge also gathers the EmptyItem entries tied to
 * removed messages and removes them together at the end. onDeviceSelected sets or clears the
 * target device and updates the input hint and label to match. All work goes through the owning
 * fragment's message list, database helper and adapter.
 */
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
    /**
     * Every action reads and changes this fragment's messages, views and database helper.
     */
    public final ChatFragment owner;


    public ChatDialogListener(ChatFragment fragment, int variant) {
        this.owner = fragment;
    }

    // Each removed message also drops the EmptyItem whose tag matches its key
    @Override
    public void onItemClick(int itemIndex) {
        // Index 0 clears everything at once. Indexes 1 to 3 walk the live list and remove messages
        // only through that walk's iterator, so the list is never changed any other way during the
        // walk.
        ChatFragment fragment = this.owner;
        switch (itemIndex) {
            // Unlike the other cases, no per-message removeMessage or deleteMessage runs and no
            // EmptyItem is collected. The whole list is emptied in one step.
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
                // Collected during the walk and removed only after it, because removing them from
                // the live list mid-walk would break textIt.
                List<Item> itemsToRemove = new ArrayList<>();
                Iterator<Item> textIt = fragment.messages.iterator();
                // This loop exits only through the return below, so this case never falls into the
                // next one.
                while (true) {
                    if (textIt.hasNext()) {
                        Item message = textIt.next();
                        // File messages stay. EmptyItem entries are skipped here and leave only
                        // through the collected list.
                        if (message instanceof FileItem) {
                            continue;
                        } else if (!(message instanceof EmptyItem)) {
                            // Each removed message is dropped from the fragment, flagged deleted
                            // in the database, then taken out of the list, in that order.
                            fragment.removeMessage(message.key);
                            fragment.dbHelper.deleteMessage(message.key);
                            textIt.remove();
                            // The snapshot still holds every item, including messages removed
                            // earlier in this walk. Example: a removed message with key k1
                            // collects the first EmptyItem whose tag is k1.
                            Iterator<Item> dividerIt = allMessages.iterator();
                            while (true) {
                                if (dividerIt.hasNext()) {
                                    Item candidate = dividerIt.next();
                                    // Kind -1 is taken to mean EmptyItem; the cast below fails if
                                    // any other item reports that kind.
                                    if (candidate.getKind() == -1) {
                                        EmptyItem emptyItem = (EmptyItem) candidate;
                                        String key = message.key;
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
                        // If two removed messages share a key, the same EmptyItem is collected
                        // twice. removeAll still drops it from the list, and deleteMessages
                        // receives it twice.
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
                Iterator<Item> fileIt = fragment.messages.iterator();
                // Here a plain loop condition ends the walk, and the clean-up follows it once.
                while (fileIt.hasNext()) {
                    Item message = fileIt.next();
                    if (message instanceof FileItem) {
                        fragment.removeMessage(message.key);
                        fragment.dbHelper.deleteMessage(message.key);
                        fileIt.remove();
                        Iterator<Item> dividerIt = allMessages2.iterator();
                        while (true) {
                            if (dividerIt.hasNext()) {
                                Item candidate = dividerIt.next();
                                if (candidate.getKind() == -1) {
                                    EmptyItem emptyItem = (EmptyItem) candidate;
                                    String key = message.key;
                                    String tag = emptyItem.tag;
                                    if (key == tag || (key != null && key.equals(tag))) {
                                        itemsToRemove2.add(emptyItem);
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
                Iterator<Item> staleIt = fragment.messages.iterator();
                while (staleIt.hasNext()) {
                    Item message = staleIt.next();
                    if (message instanceof FileItem) {
                        FileItem fileItem = (FileItem) message;
                        // Flag 4 messages are removed only when their file no longer exists. A
                        // message carrying both 4 and 16 takes this branch, so it stays while its
                        // file exists.
                        if (fileItem.matchesAnyFlag(4)) {
                            // The item's name is used as the file path.
                            File file = new File(fileItem.name);
                            // Example: a flag-4 message whose file has been deleted is removed. If
                            // the file still exists, the message stays, and flag 16 is not checked
                            // for it.
                            if (!file.exists()) {
                                fragment.removeMessage(message.key);
                                fragment.dbHelper.deleteMessage(message.key);
                                staleIt.remove();
                                Iterator<Item> dividerIt = allMessages3.iterator();
                                while (true) {
                                    if (dividerIt.hasNext()) {
                                        Item candidate = dividerIt.next();
                                        if (candidate.getKind() == -1) {
                                            EmptyItem emptyItem = (EmptyItem) candidate;
                                            String key = message.key;
                                            String tag = emptyItem.tag;
                                            if (key == tag || (key != null && key.equals(tag))) {
                                                itemsToRemove3.add(emptyItem);
                                                break;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } else if (fileItem.matchesAnyFlag(16)) {
                            fragment.removeMessage(message.key);
                            fragment.dbHelper.deleteMessage(message.key);
                            staleIt.remove();
                            Iterator<Item> dividerIt = allMessages3.iterator();
                            while (true) {
                                if (dividerIt.hasNext()) {
                                    Item candidate = dividerIt.next();
                                    if (candidate.getKind() == -1) {
                                        EmptyItem emptyItem = (EmptyItem) candidate;
                                        String key = message.key;
                                        String tag = emptyItem.tag;
                                        if (key == tag || (key != null && key.equals(tag))) {
                                            itemsToRemove3.add(emptyItem);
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
        // device must not be null, because its address is read first.
        ChatFragment fragment = this.owner;
        // A device with no address stands for all devices. It clears the selection and restores
        // the default hint and label.
        if (device.address == null) {
            fragment.inputEdit.setHint(fragment.getString(R.string.send_message_hint));
            fragment.devSelectView.setText(fragment.getString(R.string.all_devices));
            fragment.selectedDevice = null;
            return;
        }
        // The object is stored as given, not copied.
        fragment.selectedDevice = device;
        // The hint format receives the device name as its only argument.
        fragment.inputEdit.setHint(String.format(fragment.getString(R.string.send_message_to), device.name));
        // Example: a device named Tablet sets the label to Tablet and the hint to the
        // send_message_to text with Tablet filled in.
        fragment.devSelectView.setText(device.name);
    }
}
