/*
 * Grid layout manager that stops an IndexOutOfBoundsException from a RecyclerView layout pass from
 * crashing the app. The exception is logged under the "probe" tag and through LogUtil, and that
 * pass ends early.
 */
package com.valdavex.lanshare.base.view;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.io.LogUtil;

public class MLayoutManager extends GridLayoutManager {
    public MLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Any such exception is swallowed here, so the RecyclerView sees a normal return.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("probe", "meet app IOOBE in RecyclerView");
            LogUtil.error("onLayoutChildren",e);
        }
    }
}
