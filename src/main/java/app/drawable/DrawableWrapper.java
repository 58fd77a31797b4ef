/*
 * Holds a non-null Drawable for Glide's resource engine and gives callers their own drawable
 * copies.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Objects;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public abstract class DrawableWrapper<T extends Drawable> implements Resource, Initializable {
    public final T drawable;

    public DrawableWrapper(T drawable) {
        Objects.requireNonNull(drawable, "Argument must not be null");
        this.drawable = drawable;
    }

    @Override // engine.Resource
    public Object get() {
        Drawable.ConstantState constantState = this.drawable.getConstantState();
        return constantState == null ? this.drawable : constantState.newDrawable();
    }

    @Override // engine.Initializable
    public void initialize() {
        T target = this.drawable;
        Bitmap bitmap;
        if (target instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) target).getBitmap();
        } else {
            if (!(target instanceof GifDrawable)) {
                return;
            }
            bitmap = ((GifDrawable) target).getFirstFrame();
        }
        bitmap.prepareToDraw();
    }
}
