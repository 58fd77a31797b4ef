/*
 * Loads a drawable resource through AppCompat with an optional theme, and falls back to the
 * framework-compat loaders when AppCompat is missing or fails.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.view.ContextThemeWrapper;

public final class ResourceDrawables {
    /**
     * Volatile so that once any thread finds AppCompat missing, every later call skips it.
     */
    public static volatile boolean useAppCompatResources = true;

    public static Drawable loadDrawable(Context ownContext, Context resourcesContext, int resId, Resources.Theme theme) {
        try {
            if (useAppCompatResources) {
                // A non-null theme is applied by wrapping the context, because
                // AppCompatResources.getDrawable takes no theme.
                Context ctx = (theme != null) ? new ContextThemeWrapper(resourcesContext, theme) : resourcesContext;
                return AppCompatResources.getDrawable(ctx, resId);
            }
        } catch (NoClassDefFoundError e) {
            useAppCompatResources = false;
        } catch (IllegalStateException e) {
            // Only a failure while loading from another package's context is recovered; the same
            // error in this app's own package is rethrown.
            if (ownContext.getPackageName().equals(resourcesContext.getPackageName())) {
                throw e;
            }
            return ContextCompat.getDrawable(resourcesContext, resId);
        } catch (Resources.NotFoundException e) {
            // Falls through to the plain resource lookup below
        }
        // Both the missing-AppCompat and not-found paths end here, using the context's own theme
        // when none was given.
        if (theme == null) {
            theme = resourcesContext.getTheme();
        }
        return ResourcesCompat.getDrawable(resourcesContext.getResources(), resId, theme);
    }
}
