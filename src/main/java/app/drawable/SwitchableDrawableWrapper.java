package app.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import gif.AnimatedDrawable;
import gif.FrameLoader;
import util.BitmapUtils;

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
    
    public SwitchableDrawableWrapper(AnimatedDrawable animatedDrawable) {
        super(animatedDrawable);
        this.mode = 1;
    }
    
    /**
     * For animated drawables this stops playback and returns the frame bitmap to the pool. It also
     * clears all three frame targets and the decoder. Each field is nulled after release, so a
     * repeated call skips what is already gone.
     */
    @Override
    public void recycle() {
        switch (mode) {
            case 0:
                // Do nothing for regular drawable
                break;
            default:
                ((AnimatedDrawable) this.drawable).stop();
                AnimatedDrawable animated = (AnimatedDrawable) this.drawable;
                animated.released = true;
                FrameLoader loader = animated.state.frameLoader;
                loader.callbacks.clear();
                Bitmap frameBitmap = loader.frameBitmap;
                if (frameBitmap != null) {
                    loader.bitmapPool.put(frameBitmap);
                    loader.frameBitmap = null;
                }
                loader.running = false;
                FrameLoader.FrameTarget current = loader.current;
                if (current != null) {
                    loader.requestManager.clear(current);
                    loader.current = null;
                }
                FrameLoader.FrameTarget next = loader.next;
                if (next != null) {
                    loader.requestManager.clear(next);
                    loader.next = null;
                }
                FrameLoader.FrameTarget pending = loader.pending;
                if (pending != null) {
                    loader.requestManager.clear(pending);
                    loader.pending = null;
                }
                loader.decoder.clear();
                loader.cleared = true;
                break;
        }
    }
    
    @Override
    public void prepareBitmap() {
        switch (mode) {
            case 1:
                ((AnimatedDrawable) this.drawable).getFrame().prepareToDraw();
                break;
            default:
                super.prepareBitmap();
                break;
        }
    }
    
    @Override
    public int getSizeInBytes() {
        switch (mode) {
            case 0:
                // Estimates 4 bytes per pixel, e.g. 100 x 50 gives 20000. An unknown (-1) or zero
                // intrinsic size can make the product zero or negative, so it is clamped to at
                // least 1.
                return Math.max(1, this.drawable.getIntrinsicWidth() * this.drawable.getIntrinsicHeight() * 4);
            default:
                FrameLoader loader = ((AnimatedDrawable) this.drawable).state.frameLoader;
                int decoderSize = loader.decoder.getByteSize();
                // Current frame bitmap size plus the decoder's own bytes.
                return BitmapUtils.getBitmapByteSize(loader.getCurrentFrame().getWidth(), loader.getCurrentFrame().getHeight(), loader.getCurrentFrame().getConfig()) + decoderSize;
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
                return AnimatedDrawable.class;
        }
    }
}
