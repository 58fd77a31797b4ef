/*
 * Draws finger strokes and forwards each touch as a small JSON message. Touches build currentPath;
 * on release the path is stored in paths with the colour and width in use, and onDraw repaints all
 * stored strokes and then the one in progress. Each handled touch is sent to the peer session in
 * DEVICE mode or, in WEB mode, to every browser in ClientRegistry when at least one is connected.
 */
package com.valdavex.lanshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valdavex.lanshare.service.LanSocketSession;

import app.io.LogUtil;
import app.websocket.ClientConnection;
import share.ClientRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Drawing surface: local strokes are drawn and, in device sync, sent to the peer. */
public class DrawingView extends View {
    /** Factors from peer coordinates to view coordinates. */
    public float widthScale = 1f;
    public float heightScale = 1f;
    /**
     * Path of the stroke in progress; replaced on each down and up so finished PathRecords keep
     * their own path.
     */
    public Path currentPath = new Path();
    public int currentColor = Color.BLACK;
    public float currentStrokeWidth = 6f;
    public boolean drawing;
    /**
     * Every access takes the list's lock, so a draw never sees it mid-change.
     */
    public final List<PathRecord> paths = new ArrayList<>();
    /**
     * Starts in WEB mode, so strokes go to browsers until setSyncMode says otherwise.
     */
    public LanSocketSession.ChannelType syncMode = LanSocketSession.ChannelType.WEB;
    public LanSocketSession syncSession;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outlined paths with round ends and corners; colour and width are set per stroke in
        // onDraw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void clear() {
        synchronized (paths) {
            paths.clear();
        }
        // Only local state is cleared; nothing is sent to the peer or the browsers.
        currentPath = new Path();
        drawing = false;
        invalidate();
    }

    public void setSyncMode(LanSocketSession.ChannelType syncMode) {
        this.syncMode = syncMode;
    }

    public void setSyncSession(LanSocketSession session) {
        this.syncSession = session;
    }

    public void setStrokeWidth(float width) {
        this.currentStrokeWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (paths) {
            for (PathRecord record : paths) {
                paint.setColor(record.color);
                paint.setStrokeWidth(record.strokeWidth);
                canvas.drawPath(record.path, paint);
            }
        }
        // The unfinished stroke is drawn last, on top, with the current colour and width.
        if (drawing) {
            paint.setColor(currentColor);
            paint.setStrokeWidth(currentStrokeWidth);
            canvas.drawPath(currentPath, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        String action;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                drawing = true;
                action = "start";
                break;
            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(x, y);
                action = "move";
                break;
            case MotionEvent.ACTION_UP:
                currentPath.lineTo(x, y);
                synchronized (paths) {
                    paths.add(new PathRecord(currentPath, currentColor, currentStrokeWidth));
                }
                currentPath = new Path();
                drawing = false;
                action = "end";
                break;
            default:
                // Other actions, such as a cancel, are not handled and send nothing.
                return false;
        }
        invalidate();
        JSONObject json = new JSONObject();
        json.put("action", action);
        // Coordinates go out in peer units: with widthScale 2, a touch at x 300 is sent as 150.
        json.put("x", x / widthScale);
        json.put("y", y / heightScale);
        // The colour goes out as the packed ARGB int.
        json.put("color", currentColor);
        json.put("strokeWidth", currentStrokeWidth);
        if (syncMode == LanSocketSession.ChannelType.DEVICE && syncSession != null) {
            syncSession.sendMessage(json.toJSONString());
        } else if (syncMode == LanSocketSession.ChannelType.WEB && !ClientRegistry.clients.isEmpty()) {
            // Only the browser messages carry from: app.
            json.put("from", "app");
            sendToBrowsers(json.toJSONString());
        }
        return true;
    }

    /** Web sync: the stroke goes to every connected browser, in drawing order. */
    public static void sendToBrowsers(String message) {
        LanSocketSession.SENDER.execute(() -> {
            // Iterates a copy, so clients joining or leaving meanwhile do not disturb the loop;
            // closed clients are skipped and a failed send is logged without stopping the others.
            for (ClientConnection client : new ArrayList<>(ClientRegistry.clients)) {
                if (!client.closed) {
                    try {
                        client.send(message);
                    } catch (IOException e) {
                        LogUtil.error("error: ", e);
                    }
                }
            }
        });
    }

    /** A finished stroke. */
    public static class PathRecord {
        public final Path path;
        public final int color;
        public final float strokeWidth;

        public PathRecord(Path path, int color, float strokeWidth) {
            this.path = path;
            this.color = color;
            this.strokeWidth = strokeWidth;
        }
    }
}
