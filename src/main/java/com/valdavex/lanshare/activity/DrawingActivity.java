/*
 * Drawing screen that keeps one sync target at a time. By default strokes go to browsers; picking
 * a device switches to a LanSocketSession with that peer. onCreate wires the panel, color and
 * width controls to small listener classes and publishes itself in instance, so remote events can
 * find it. drawRemote moves those events to the main thread. Clear is applied locally and then
 * sent to whichever side syncMode names. onDestroy detaches the listener before stopping the
 * session.
 */
package com.valdavex.lanshare.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.R;
import com.valdavex.lanshare.service.LanSocketSession;
import com.valdavex.lanshare.widget.DrawingView;

import app.base.BaseActivity;
import app.datacenter.DeviceSelectListener;
import app.datacenter.DrawEventRunnable;
import app.datacenter.PanelClickListener;
import app.datacenter.StrokeWidthListener;
import app.datacenter.SyncConnectionListener;
import app.dialog.DeviceSelectDialog;

/** Shared drawing board, synced with the web page or with another device. */
public class DrawingActivity extends BaseActivity implements View.OnClickListener {
    /** The live drawing screen, or null. */
    public static DrawingActivity instance;
    /** Sync switch waiting to run (SyncModeRunnable). */
    public static Runnable pendingSyncTask;

    public DrawingView drawingView;
    /**
     * Starts in WEB mode, and resetSync returns here after a device session fails.
     */
    public LanSocketSession.ChannelType syncMode = LanSocketSession.ChannelType.WEB;
    public LanSocketSession syncSession;
    public TextView syncStatusView;
    public TextView strokeWidthView;
    public boolean panelExpanded;
    public View toolPanel;
    public TextView panelToggle;
    /**
     * Copied into drawingView in onCreate, so the first stroke uses it.
     */
    public int currentColor = Color.BLACK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so code reading instance finds this screen from creation onward.
        instance = this;
        syncSession = new LanSocketSession();
        // Attached before any session starts, so connection changes reach this screen.
        syncSession.listener = new SyncConnectionListener(this);
        setContentView(R.layout.activity_drawing);
        drawingView = findView(R.id.drawing_view);
        syncStatusView = findView(R.id.drawing_sync_status);
        strokeWidthView = findView(R.id.drawing_stroke_width_text);
        toolPanel = findView(R.id.drawing_tool_panel);
        panelToggle = findView(R.id.drawing_panel_toggle);
        // The same listener class serves the panel toggle and the color button; the int argument
        // tells them apart.
        panelToggle.setOnClickListener(new PanelClickListener(this, 0));
        findView(R.id.drawing_color).setOnClickListener(new PanelClickListener(this, 1));
        SeekBar strokeWidth = findView(R.id.drawing_stroke_width);
        strokeWidth.setOnSeekBarChangeListener(new StrokeWidthListener(this));
        findView(R.id.drawing_back).setOnClickListener(this);
        findView(R.id.drawing_clear).setOnClickListener(this);
        findView(R.id.drawing_sync_device).setOnClickListener(this);
        drawingView.currentColor = currentColor;
        // Shows the view's starting width, so the label is right before the bar is moved.
        showStrokeWidth(drawingView.currentStrokeWidth);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.drawing_back) {
            finish();
        } else if (id == R.id.drawing_clear) {
            drawingView.clear();
            // the peer or the browsers clear too (DrawEventRunnable's "clear")
            JSONObject json = new JSONObject();
            json.put("action", "clear");
            // In DEVICE mode the clear goes out only when the view holds a session; otherwise
            // nothing is sent.
            if (syncMode == LanSocketSession.ChannelType.DEVICE && drawingView.syncSession != null) {
                drawingView.syncSession.sendMessage(json.toJSONString());
            } else if (syncMode == LanSocketSession.ChannelType.WEB) {
                // Only the message for browsers carries from=app.
                json.put("from", "app");
                DrawingView.sendToBrowsers(json.toJSONString());
            }
        } else if (id == R.id.drawing_sync_device) {
            DeviceSelectDialog dialog = new DeviceSelectDialog(this);
            dialog.setTitle(R.string.drawing_sync_device);
            dialog.showAllDevices = false;
            dialog.listener = new DeviceSelectListener(this, 0);
            dialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The screen is gone, so nobody is told that the session ended.
        syncSession.listener = null;
        syncSession.stop();
        // A newer drawing screen may already have replaced instance, so it is cleared only if it
        // still refers to this one.
        if (instance == this) {
            instance = null;
        }
    }

    /** Applies a draw event from a peer (web page or device) on the main thread. */
    public static void drawRemote(String action, float x, float y, int color, float strokeWidth) {
        // Can be called from any thread, since only the post runs here; DrawEventRunnable draws
        // later on the main thread.
        mainHandler.post(new DrawEventRunnable(action, x, y, color, strokeWidth));
    }

    public void showStrokeWidth(float width) {
        // The width is truncated, so 4.7 shows as 4.
        strokeWidthView.setText(String.valueOf((int) width));
    }

    /** Back to web sync after a device session failed. */
    public void resetSync() {
        // Mode, view and label are reset together, so the view stops sending through the dropped
        // session.
        syncMode = LanSocketSession.ChannelType.WEB;
        drawingView.setSyncMode(syncMode);
        drawingView.setSyncSession(null);
        syncStatusView.setText(R.string.web_sync);
    }
}
