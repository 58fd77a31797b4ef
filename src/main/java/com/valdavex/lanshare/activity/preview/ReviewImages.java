/*
 * Shows a list of media items one per page, with a bar giving the page number and the item's path.
 * start puts the lists in static fields and the position in the intent, and onCreate takes them
 * from there, so the screen has to be opened through start. Page changes from the pager update the
 * bar through showIndex, a tap reported through ScreenCallback toggles the bar via setBarVisible,
 * and onDestroy releases the adapter's player.
 */
package com.valdavex.lanshare.activity.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.widget.PreViewViewPager;

import java.util.List;

import app.base.BaseActivity;
import app.datacenter.ScreenCallback;
import app.model.MediaItem;
import app.ui.gallery.PreviewPagerAdapter;

/** Full-screen preview of photos and videos, paged, with a top bar that a tap hides or shows. */
public class ReviewImages extends BaseActivity {
    /** Items handed over by {@link #start}; the selected list is the caller's own list. */
    public static List<MediaItem> pendingItems;
    /**
     * Read once by onCreate; a later start replaces them for the next preview opened.
     */
    public static List<MediaItem> pendingSelected;

    public List<MediaItem> items;
    public List<MediaItem> selectedItems;
    /**
     * Zero-based index of the page shown, kept current by showIndex.
     */
    public int position;
    public boolean barShown = true;
    public RelativeLayout bar;
    public PreViewViewPager pager;
    public PreviewPagerAdapter adapter;
    public TextView indexText;
    public TextView nameText;

    /**
     * Opens the preview of items at index position. selected is the caller's selection, which
     * the preview shares. Both callers pass 0 for flags, which the preview does not read.
     */
    public static void start(Context context, List<MediaItem> items, List<MediaItem> selected, int flags, int position) {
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
        // Defaults to the first page when the extra is missing.
        position = getIntent().getIntExtra("position", 0);
        setContentView(R.layout.activity_review_images);
        bar = findViewById(R.id.review_bar);
        pager = findViewById(R.id.review_pager);
        indexText = findViewById(R.id.review_index);
        nameText = findViewById(R.id.review_name);
        findViewById(R.id.review_back).setOnClickListener(v -> finish());

        adapter = new PreviewPagerAdapter(this, items);
        adapter.viewPager = pager;
        // A tap on a page hides or shows the bar (ItemClickListener kind 0).
        adapter.reviewCallback = new ScreenCallback(this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                showIndex(page);
            }
        });
        pager.setCurrentItem(position, false);
        // Fills the bar for the opening page directly rather than waiting on a page-change event.
        showIndex(position);
    }

    /** The bar reads "3/12" and the item's name. */
    public void showIndex(int page) {
        // Stored before the range check, so position follows the pager even when no text can be
        // shown.
        position = page;
        if (items == null || page < 0 || page >= items.size()) {
            return;
        }
        // The page is zero-based: page 2 of 12 items reads 3/12.
        indexText.setText((page + 1) + "/" + items.size());
        nameText.setText(items.get(page).path);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's player so playback does not outlive the screen.
        adapter.releasePlayer();
    }

    public void setBarVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the bar takes no space while hidden.
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
