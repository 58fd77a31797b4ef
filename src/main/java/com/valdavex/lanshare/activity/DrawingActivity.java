package com.valdavex.lanshare.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LanSocketSession;
import com.valdavex.lanshare.widget.DrawingView;

import app.base.BaseActivity;
import app.datacenter.DrawEventRunnable;
import app.datacenter.SyncConnectionListener;

/** Shared drawing board, synced with the web page or with another device. */
public class DrawingActivity extends BaseActivity {
    /** The live drawing screen, or null. */
    public static DrawingActivity instance;
    /** Sync switch waiting to run (SyncModeRunnable). */
    public static Runnable pendingSyncTask;

    public DrawingView drawingView;
    public LanSocketSession.ChannelType syncMode = LanSocketSession.ChannelType.WEB;
    public LanSocketSession syncSession;
    public TextView syncStatusView;
    public TextView strokeWidthView;
    public boolean panelExpanded;
    public View toolPanel;
    public TextView panelToggle;
    public int currentColor = Color.BLACK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        syncSession = new LanSocketSession();
        syncSession.listener = new SyncConnectionListener(this);
        drawingView = new DrawingView(this);
        setContentView(drawingView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The screen is gone, so nobody is told that the session ended.
        syncSession.listener = null;
        syncSession.stop();
        if (instance == this) {
            instance = null;
        }
    }

    /** Applies a draw event from a peer (web page or device) on the main thread. */
    public static void drawRemote(String action, float x, float y, int color, float strokeWidth) {
        mainHandler.post(new DrawEventRunnable(action, x, y, color, strokeWidth));
    }

    public void showStrokeWidth(float width) {
        strokeWidthView.setText(String.valueOf((int) width));
    }

    /** Back to web sync after a device session failed. */
    public void resetSync() {
        syncMode = LanSocketSession.ChannelType.WEB;
        drawingView.setSyncMode(syncMode);
        drawingView.setDrawSyncManager(null);
        syncStatusView.setText(R.string.web_sync);
    }
}
