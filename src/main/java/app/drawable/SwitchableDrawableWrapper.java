package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * The mode is fixed by the constructor and selects the plain or animated behaviour in every
 * override.
 */
public class SwitchableDrawableWrapper extends DrawableWrapper<Drawable> {
    
    // 0 wraps a plain drawable, 1 an animated one
    public final int mode;
    
    public SwitchableDrawableWrapper(Drawable drawable) {
        super(drawable);
        this.mode = 0;
    }
    
    public SwitchableDrawableWrapper(GifDrawable animatedDrawable) {
        super(animatedDrawable);
        this.mode = 1;
    }
    
    /**
     * For animated drawables this stops playback and has Glide's GifDrawable release its frames.
     */
    @Override
    public void recycle() {
        switch (mode) {
            case 0:
                // Do nothing for regular drawable
                break;
            default:
                ((GifDrawable) this.drawable).stop();
                // The frame loader is private to Glide; GifDrawable.recycle() does the release.
                ((GifDrawable) this.drawable).recycle();
                break;
        }
    }
    
    @Override
    public void initialize() {
        switch (mode) {
            case 1:
                ((GifDrawable) this.drawable).getFirstFrame().prepareToDraw();
                break;
            default:
                super.initialize();
                break;
        }
    }
    
    @Override
    public int getSize() {
        switch (mode) {
            case 0:
                // Estimates 4 bytes per pixel, e.g. 100 x 50 gives 20000. An unknown (-1) or zero
                // intrinsic size can make the product zero or negative, so it is clamped to at
                // least 1.
                return Math.max(1, this.drawable.getIntrinsicWidth() * this.drawable.getIntrinsicHeight() * 4);
            default:
                // Current frame bitmap size plus the decoder's own bytes.
                return ((GifDrawable) this.drawable).getSize();
        }
    }
    
    @Override
    public Class getResourceClass() {
        switch (mode) {
            case 0:
                return drawable.getClass();
            default:
                // Animated wrappers always report the animated class, whatever the runtime
                // subclass.
                return GifDrawable.class;
        }
    }
}
