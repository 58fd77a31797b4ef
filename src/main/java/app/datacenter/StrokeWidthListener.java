/*
 * Turns seek bar progress into the drawing view's stroke width and also displays it. The touch
 * start and stop callbacks do nothing.
 */
package app.datacenter;

import android.widget.SeekBar;

import com.valdavex.lanshare.activity.DrawingActivity;

public class StrokeWidthListener implements SeekBar.OnSeekBarChangeListener {
    public final DrawingActivity activity;
    public StrokeWidthListener(DrawingActivity activity){this.activity = activity;}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The width is progress plus 2, so progress 0 still gives width 2 and progress 10 gives
        // width 12.
        float width=progress + 2;
        activity.drawingView.setStrokeWidth(width);
        activity.showStrokeWidth(width);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
