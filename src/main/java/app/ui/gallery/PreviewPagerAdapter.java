/*
 * Pages a list of MediaItems for the ReviewImages screen, showing each one in a pooled ImageView
 * that Glide fills from the item's name. instantiateItem takes a view from the pool and attaches
 * click and long-click listeners, and destroyItem clears the view and returns it to the pool. Taps
 * go through ItemClickListener to the reviewCallback, which shows or hides the screen's bar.
 * releasePlayer tears down the video player, texture view and surface texture held in the public
 * fields.
 */
package app.ui.gallery;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.io.LogUtil;
import app.model.MediaItem;

import com.bumptech.glide.request.RequestOptions;

import com.valdavex.lanshare.widget.PreViewViewPager;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager.widget.PagerAdapter;

public class PreviewPagerAdapter extends PagerAdapter {

    /**
     * A pool of image views shared by every page: four made at first, and one more whenever a page
     * finds it empty. Views go back into the pool when a page is removed.
     */
    public final List<ImageView> recycledViews = new ArrayList<>(4);
    /**
     * May be null, in which case getCount reports zero pages.
     */
    public List<MediaItem> items;
    public final Context context;
    /**
     * mediaPlayer, textureView and surfaceTexture are the video resources that releasePlayer stops
     * and clears.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Stays null until assigned, and page taps do nothing until then.
     */
    public PreviewCallback reviewCallback;
    public SurfaceTexture surfaceTexture;
    public TextureView textureView;
    public PreViewViewPager viewPager;

    public PreviewPagerAdapter(Context context,List<MediaItem> items) {
        this.context = context;
        for (int i = 0; i < 4; i++) {
            ImageView imageView = new ImageView(this.context);
            imageView.setAdjustViewBounds(true);
            recycledViews.add(imageView);
        }
        this.items=items;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // When all pooled views are in use, a new one is added so the removal below always has a
        // view to take.
        if (recycledViews.isEmpty()) {
            ImageView extraView = new ImageView(this.context);
            extraView.setAdjustViewBounds(true);
            recycledViews.add(extraView);
        }
        // Takes the oldest pooled view, and destroyItem() puts it back later. The page object is the view
        // itself.
        ImageView imageView=recycledViews.remove(0);
        MediaItem mediaItem=items.get(position);
        container.addView(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Disk caching is off, so every page load reads the source again.
        Glide.with(context).load(mediaItem.name).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(imageView);
        // New listeners are made on every instantiation so that each one carries the current
        // position and item.
        imageView.setOnClickListener(new ItemClickListener(this, position, mediaItem));
        imageView.setOnLongClickListener(new ItemLongClickListener(this, mediaItem));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof ImageView) {
            ImageView imageView=(ImageView)object;
            // Clearing the drawable and long-click listener stops a pooled view from keeping the
            // previous image. Both listeners are set again when the view is reused.
            imageView.setImageDrawable(null);
            imageView.setOnLongClickListener(null);
            // Returned views go to the end of the pool while instantiateItem takes from the front,
            // so the oldest returned view is reused first.
            recycledViews.add(imageView);
            container.removeView(imageView);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check works because instantiateItem() returns the view as its own key.
        return view == object;
    }
    /**
     * Each step checks for null and nulls its field afterwards, so calling this again does no
     * harm. If one step throws, the remaining steps are skipped and the error is only logged.
     */
    public void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                // stop is called only while the player is playing, but release runs either way.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer=null;
            }
            // Removing the listener before hiding means later surface events no longer reach the
            // old handler.
            if (textureView != null) {
                textureView.setSurfaceTextureListener(null);
                textureView.setVisibility(View.GONE);
                textureView.setAlpha(0);
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture=null;
            }
        } catch (Exception e) {
            LogUtil.error("Error stopping video playback", e);
        }
    }
    /**
     * An empty marker type, and ItemClickListener casts the stored value to ScreenCallback to
     * reach the ReviewImages screen.
     */
    public interface PreviewCallback{}

}
