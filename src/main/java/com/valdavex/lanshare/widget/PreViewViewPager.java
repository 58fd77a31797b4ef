/*
 * A plain ViewPager subclass with the two standard constructors, so it can be created in code or
 * inflated from a layout.
 */
package com.valdavex.lanshare.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The pager of the image/video preview (ReviewImages). */
public class PreViewViewPager extends ViewPager {
    public PreViewViewPager(Context context) {
        super(context);
    }

    public PreViewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
