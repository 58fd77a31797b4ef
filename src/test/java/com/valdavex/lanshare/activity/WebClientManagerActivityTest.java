/*
 * Drives the authorized-browser screen under Robolectric. One helper opens the add dialog, types
 * an address and confirms it. Another counts the live rows in the token table. The single test
 * checks a rejected address, a stored one, its listing on a freshly built screen, and deletion
 * from a row's button. Both helpers either idle the main looper or query the database directly, so
 * each assertion sees work the screen has already finished.
 */
package com.valdavex.lanshare.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.AddressDialog;

/** Authorized browsers: added by IPv4 address, deleted from the list. */
@RunWith(RobolectricTestRunner.class)
public class WebClientManagerActivityTest {

    static void add(WebClientManagerActivity activity, String address) {
        activity.addButton.performClick();
        AddressDialog dialog = (AddressDialog) ShadowDialog.getLatestDialog();
        dialog.addressEdit.setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirm button posted, so the database and the
        // list are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int storedRows(WebClientManagerActivity activity) {
        // Only rows whose isdel column is "0" count, so a deleted client stops counting however
        // the screen records its deletion. The try block closes the cursor.
        try (Cursor c = activity.dbHelper.getReadableDatabase().rawQuery("select id from token where isdel = ?", new String[]{"0"})) {
            return c.getCount();
        }
    }

    @Test(timeout = 20000)
    public void addAndDeleteAWebClient() {
        WebClientManagerActivity activity = Robolectric.buildActivity(WebClientManagerActivity.class).setup().get();
        assertEquals(0, activity.records.size());

        // Three dotted parts are not a full IPv4 address, so the screen shows its error toast and
        // stores nothing.
        add(activity, "192.168.1");
        assertEquals(activity.getString(R.string.please_enter_the_correct_ip_address), ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedRows(activity));

        add(activity, "10.0.0.20");
        assertEquals(1, storedRows(activity));
        assertEquals(1, activity.records.size());
        assertEquals("10.0.0.20", activity.records.get(0).ip);

        // a new screen lists the stored client; its delete button removes it
        WebClientManagerActivity again = Robolectric.buildActivity(WebClientManagerActivity.class).setup().get();
        assertEquals(1, again.records.size());
        RecyclerView list = again.recyclerView;
        // A RecyclerView builds view holders only during layout. Without measuring and laying it
        // out, findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ((WebClientManagerActivity.TokenAdapter.TokenViewHolder) row).deleteButton.performClick();
        assertEquals(0, storedRows(again));
        assertEquals(0, again.records.size());

        // a client added and deleted on the same screen leaves no stored row
        add(again, "10.0.0.21");
        // list and again.recyclerView are the same view. Laying it out again binds a holder for
        // the row just added, so position 0 is the new client.
        again.recyclerView.layout(0, 0, 1000, 1000);
        ((WebClientManagerActivity.TokenAdapter.TokenViewHolder) list.findViewHolderForAdapterPosition(0)).deleteButton.performClick();
        assertEquals(0, storedRows(again));
    }
}
