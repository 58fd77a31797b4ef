/*
 * Handles the drawing screen's panel buttons. Mode 0 opens or closes the tool panel with a 200 ms
 * animated layout change and flips the arrow label. Any other mode opens a colour picker seeded
 * from the current colour, and the choice comes back through DeviceSelectListener.onColorSelected.
 */
package app.datacenter;

import android.graphics.Color;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

import com.valdavex.lanshare.activity.DrawingActivity;

import app.dialog.ColorPickerDialog;

public final class PanelClickListener implements View.OnClickListener {
    public final int mode;
    public final DrawingActivity activity;
    public PanelClickListener(DrawingActivity activity,int mode){this.mode=mode;this.activity=activity;}
    @Override
    public final void onClick(View v) {
        switch (mode){
            case 0:{
                activity.panelExpanded = !activity.panelExpanded;
                // The transition starts on the panel's parent before the visibility changes, so
                // the show or hide is animated.
                TransitionManager.beginDelayedTransition((ViewGroup) activity.toolPanel.getParent(), new AutoTransition().setDuration(200));
                if (activity.panelExpanded){activity.toolPanel.setVisibility(View.VISIBLE);
                    activity.panelToggle.setText("▲");}
                else {activity.toolPanel.setVisibility(View.GONE);
                    activity.panelToggle.setText("▼");}
                break;
            }
            default: {
                ColorPickerDialog dialog = new ColorPickerDialog(activity,new DeviceSelectListener(activity,1));
                // Alpha is masked off and the RGB bits seed the dialog's hsv array. For example,
                // 0xFFFF0000 becomes 0xFF0000, which gives hue 0, saturation 1 and value 1.
                Color.colorToHSV(activity.currentColor & 0xffffff, dialog.hsv);
                dialog.show();
            }
        }

    }
}
