/*
 * Replays one remote drawing event on the current DrawingActivity's view. x and y are first scaled
 * by the view's width and height factors. "start" begins a path, "move" extends it, "end" saves it
 * with this event's colour and width, and "clear" empties the view. The view's drawing flag and
 * currentPath link successive events, so a move or end with no stroke in progress is dropped.
 * Nothing runs when there is no activity instance or it has no view.
 */
package app.datacenter;

import android.graphics.Path;

import com.valdavex.lanshare.activity.DrawingActivity;
import com.valdavex.lanshare.widget.DrawingView;

public final class DrawEventRunnable implements Runnable{
    public final String action;
    public final float x;
    public final float y;
    public final int color;
    public final float strokeWidth;
    public DrawEventRunnable(String action,float x,float y,int color,float strokeWidth){this.action=action;this.x=x;this.y=y;this.color=color;this.strokeWidth=strokeWidth;}
    @Override
    public final void run() {
        if (DrawingActivity.instance != null) {
            if (DrawingActivity.instance.drawingView != null) {
                // Maps the incoming coordinates onto this view. For example, x 100 with widthScale
                // 2.0 is drawn at 200.
                float rx = x * DrawingActivity.instance.drawingView.widthScale;
                float ry = y * DrawingActivity.instance.drawingView.heightScale;
                switch (action) {
                    case "start": {
                        DrawingActivity.instance.drawingView.currentPath = new Path();
                        DrawingActivity.instance.drawingView.currentPath.moveTo(rx, ry);
                        // color is used as the stroke colour and strokeWidth as the stroke width.
                        DrawingActivity.instance.drawingView.currentColor = color;
                        DrawingActivity.instance.drawingView.currentStrokeWidth = strokeWidth;
                        // Marks a stroke as in progress. Move and end events are ignored until
                        // this flag is set.
                        DrawingActivity.instance.drawingView.drawing = true;
                        break;
                    }
                    case "move": {
                        if (DrawingActivity.instance.drawingView.drawing && DrawingActivity.instance.drawingView.currentPath != null) {
                            DrawingActivity.instance.drawingView.currentColor = color;
                            DrawingActivity.instance.drawingView.currentStrokeWidth = strokeWidth;
                            DrawingActivity.instance.drawingView.currentPath.lineTo(rx, ry);
                        }else return;
                        break;
                    }
                    case "end": {
                        if (DrawingActivity.instance.drawingView.drawing && DrawingActivity.instance.drawingView.currentPath != null) {
                            DrawingActivity.instance.drawingView.currentPath.lineTo(rx, ry);
                            // Only the add is locked. The record keeps this event's colour and
                            // width, so later strokes in other colours do not change it.
                            synchronized (DrawingActivity.instance.drawingView.paths){
                                DrawingActivity.instance.drawingView.paths.add(new DrawingView.PathRecord(
                                        DrawingActivity.instance.drawingView.currentPath,
                                        color,
                                        strokeWidth
                                ));
                            }
                            // A fresh empty path replaces the one just stored, so later lineTo
                            // calls cannot alter the saved stroke.
                            DrawingActivity.instance.drawingView.currentPath = new Path();
                            DrawingActivity.instance.drawingView.drawing = false;
                        }else return;
                        break;
                    }
                    case "clear":
                        DrawingActivity.instance.drawingView.clear();
                        // Returns before the shared invalidate call.
                        return;
                    default:
                        // Unknown actions are ignored without a redraw.
                        return;
                }
                // Reached only after a start, or after a move or end that was accepted.
                DrawingActivity.instance.drawingView.invalidate();
            }
        }
    }
}
