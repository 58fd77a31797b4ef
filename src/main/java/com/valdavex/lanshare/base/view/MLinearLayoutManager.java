/*
 * Vertical linear layout manager that catches IndexOutOfBoundsException thrown during a
 * RecyclerView layout pass. It logs the exception and returns instead of crashing.
 */
package com.valdavex.lanshare.base.view;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.io.LogUtil;

public class MLinearLayoutManager extends LinearLayoutManager {
    public MLinearLayoutManager(Context context) {
        // VERTICAL with reverseLayout false: items run top to bottom, with the first item at the
        // top.
        super(context, VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("probe", "meet app IOOBE in RecyclerView");
            LogUtil.error("",e);
        }
    }
}
