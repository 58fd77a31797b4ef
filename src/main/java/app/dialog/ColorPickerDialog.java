/*
 * Builds an AlertDialog with a preview swatch above three SeekBars, one for each component of the
 * shared hsv array. onCreate copies hsv into the bars and only then attaches this dialog as their
 * listener. From then on, every bar move writes its component back into hsv and repaints the
 * swatch. The positive button passes Color.HSVToColor(hsv) to the callback, and the negative
 * button only closes.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.valdavex.lanshare.R;

/**
 * Colour picker: hue, saturation and value bars over a preview swatch. hsv holds the colour being
 * edited and may be seeded before show(); OK reports it to the callback as an opaque colour.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface ColorPickerCallback {
        void onColorSelected(int color);
    }

    public final ColorPickerCallback callback;
    public final float[] hsv = new float[3];
    public final View preview;
    public final SeekBar hueBar;
    public final SeekBar saturationBar;
    public final SeekBar valueBar;

    public ColorPickerDialog(Context context, ColorPickerCallback callback) {
        super(context);
        this.callback = callback;
        setTitle(R.string.pick_color);
        // This is 16 dp in pixels; it pads the content and, times three, gives the swatch a 48 dp
        // height.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        preview = new View(context);
        content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
        // Hue runs from 0 to 360 degrees, and saturation and value from 0 to 100 percent, which
        // matches the scaling in onCreate and onProgressChanged.
        hueBar = addBar(content, 360);
        saturationBar = addBar(content, 100);
        valueBar = addBar(content, 100);
        setView(content);
        // hsv is read when OK is tapped, so the callback gets the colour as last set by the bars,
        // or the seeded colour if no bar was moved.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm), (dialog, which) -> {
            if (this.callback != null) {
                this.callback.onColorSelected(Color.HSVToColor(hsv));
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public SeekBar addBar(LinearLayout content, int max) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        content.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bars start from the seeded colour; listeners are attached afterwards so that this
        // does not write back rounded values.
        hueBar.setProgress(Math.round(hsv[0]));
        // Saturation and value are stored as fractions in hsv; for example, hsv {200, 0.5, 0.8}
        // puts the bars at 200, 50 and 80.
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        preview.setBackgroundColor(Color.HSVToColor(hsv));
        hueBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        valueBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == hueBar) {
            hsv[0] = progress;
        } else if (seekBar == saturationBar) {
            hsv[1] = progress / 100f;
        } else {
            // Any bar that is neither hue nor saturation lands here, which is valueBar; progress
            // 80 becomes 0.8.
            hsv[2] = progress / 100f;
        }
        preview.setBackgroundColor(Color.HSVToColor(hsv));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
