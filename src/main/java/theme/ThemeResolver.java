package theme;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme attribute lookups used by app.ui.ViewUtils (the same job as Material's MaterialAttributes,
 * which Material 1.0.0 does not ship).
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The resolved value of attr in the context's theme, or null when the theme does not set it. */
    public static TypedValue resolveAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /** The data of attr in the context's theme; throws when the theme does not set it. */
    public static int getThemeAttrValue(Context context, int attr, String component) {
        TypedValue typedValue = resolveAttr(context, attr);
        if (typedValue == null) {
            throw new IllegalArgumentException(component + " requires a value for the "
                    + context.getResources().getResourceName(attr) + " attribute to be set in your app theme.");
        }
        return typedValue.data;
    }
}
