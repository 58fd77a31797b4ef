package com.valdavex.lanshare.activity.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

import app.base.BaseActivity;
import app.model.MusicItem;

/** Full-screen preview of photos and videos, paged, with a top bar that a tap hides or shows. */
public class ReviewImages extends BaseActivity {
    /** Items handed over by {@link #start}; the selected list is the caller's own list. */
    public static List<MusicItem> pendingItems;
    public static List<MusicItem> pendingSelected;

    public List<MusicItem> items;
    public List<MusicItem> selectedItems;
    public int position;
    public boolean barShown = true;
    public RelativeLayout bar;

    /**
     * Opens the preview of items at index position. selected is the caller's selection, which
     * the preview shares. Both callers pass 0 for flags, which the preview does not read.
     */
    public static void start(Context context, List<MusicItem> items, List<MusicItem> selected, int flags, int position) {
        pendingItems = items;
        pendingSelected = selected;
        Intent intent = new Intent(context, ReviewImages.class);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = pendingItems;
        selectedItems = pendingSelected;
        position = getIntent().getIntExtra("position", 0);
    }

    public void setBarVisible(boolean visible) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Called when the bar's hide or show animation has ended. */
    public void updateView(boolean barVisible) {
        setBarVisible(barVisible);
    }
}
