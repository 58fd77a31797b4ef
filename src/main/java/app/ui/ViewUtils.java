/*
 * Static helpers for views, colours, geometry, threading and byte matrices. The matrix helpers
 * treat a cell as set only when its byte equals 1, and they clamp the bounds they are given.
 * computeRunPenalty reads a BitBuffer whose buffer must be a byte[][].
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.io.BitBuffer;
import androidx.core.graphics.ColorUtils;
import theme.ThemeResolver;

public class ViewUtils {

  /**
   * Scans only the toolbar's direct children and returns the first TextView whose text equals the
   * given text, or null if there is none.
   */
  public static TextView findTextViewWithText(final Toolbar toolbar, final CharSequence text) {
    for (int i = 0; i < toolbar.getChildCount(); ++i) {
      View view = toolbar.getChildAt(i);
      if (view instanceof TextView) {
        TextView textView = (TextView) view;
        if (TextUtils.equals(textView.getText(), text)) {
          return textView;
        }
      }
    }
    return null;
  }

  /**
   * Adds 3 for each run of five or more equal cells along every row (horizontal) or column, plus 1
   * per cell beyond five. For example, a run of 7 adds 3 + 2 = 5. In horizontal mode, pos bounds
   * the first index and size the second.
   */
  public static int computeRunPenalty(BitBuffer matrix, boolean horizontal) {
    int penalty = 0;
    int iLimit = horizontal ? matrix.pos : matrix.size;
    int jLimit = horizontal ? matrix.size : matrix.pos;
    byte[][] matrixData = (byte[][]) matrix.buffer;
    for (int i = 0; i < iLimit; i++) {
      int runLength = 0;
      // -1 never equals a cell value, so the first cell always starts a new run.
      byte lastBit = -1;
      for (int j = 0; j < jLimit; j++) {
        byte value = horizontal ? matrixData[i][j] : matrixData[j][i];
        if (value == lastBit) {
          runLength++;
        } else {
          if (runLength >= 5) {
            penalty += runLength - 5 + 3;
          }
          lastBit = value;
          runLength = 1;
        }
      }
      // A run that reaches the end of the line is scored here, since the inner loop only scores a
      // run when the value changes.
      if (runLength >= 5) {
        penalty += runLength - 5 + 3;
      }
    }
    return penalty;
  }

  public static int resolveStyledValue(View view, int attr) {
    return ThemeResolver.getThemeAttrValue(view.getContext(), attr, view.getClass().getCanonicalName());
  }

  public static int withAlphaFactor(int backgroundColor, int seedColor, float alphaFactor) {
    // Scales the seed colour's alpha by the factor, rounds it, then composites the result over the
    // background. For example, alpha 255 with factor 0.5 gives 127.5, which rounds to 128.
    return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(seedColor, Math.round(Color.alpha(seedColor) * alphaFactor)), backgroundColor);
  }

  public static float distance(float x1, float y1, float x2, float y2) {
    float dx = x1 - x2;
    float dy = y1 - y2;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  public static int getThemeIntOr(Context context, int attr, int defaultValue) {
    TypedValue typedValue = ThemeResolver.resolveAttr(context, attr);
    // The default is used only when the resolver returns null.
    return typedValue != null ? typedValue.data : defaultValue;
  }

  public static float intDistance(int x1, int y1, int x2, int y2) {
    // The squares are computed in int, so a difference above 46340 wraps before the square root is
    // taken.
    int dx = x1 - x2;
    int dy = y1 - y2;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  public static void ensureMainThread() {
    // A thread without a looper has a null myLooper, so it throws as well.
    if (Looper.getMainLooper() != Looper.myLooper()) {
      throw new IllegalStateException("Must be called from the main thread.");
    }
  }

  public static int roundHalfAway(float value) {
    // Rounds halves away from zero, because the cast truncates: 2.5 becomes 3 and -2.5 becomes -3.
    return (int) (value + (value < 0.0f ? -0.5f : 0.5f));
  }

  public static int sum(int[] vals) {
    int sum = 0;
    for (int val : vals) {
      sum += val;
    }
    return sum;
  }

  public static boolean isRangeEmpty(byte[] row, int start, int end) {
    // After clamping, an inverted or empty range skips the loop and reports empty.
    start = Math.max(start, 0);
    end = Math.min(end, row.length);
    for (int i = start; i < end; i++) {
      if (row[i] == 1) {
        return false;
      }
    }
    return true;
  }

  public static boolean isColumnRangeEmpty(byte[][] matrix, int columnIndex, int startRow, int endRow) {
    startRow = Math.max(startRow, 0);
    // Only the row bounds are clamped; the column index is used as given.
    endRow = Math.min(endRow, matrix.length);
    for (int r = startRow; r < endRow; r++) {
      if (matrix[r][columnIndex] == 1) {
        return false;
      }
    }
    return true;
  }

}
