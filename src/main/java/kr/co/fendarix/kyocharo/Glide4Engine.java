/*
 * Adapts Glide image loading to the Matisse picker's ImageEngine, so the picker's grid and
 * previews load through Glide. Thumbnails are square, center-cropped static bitmaps with a
 * placeholder. Full images use the requested size at high priority, and GIFs load as animations.
 */
package kr.co.fendarix.kyocharo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

public class Glide4Engine implements ImageEngine {
    /**
     * Thumbnail Loading
     *
     * @return void
     */
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Square override of resize by resize plus centerCrop fills each grid cell without
        // distorting the image.
        RequestOptions requestOptions = new RequestOptions()
                .override(resize, resize)
                .centerCrop()
                .placeholder(placeholder);
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * Thumbnail Loading
     *
     * @return void
     */
    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // asBitmap below decodes the GIF as a still bitmap, so thumbnails never animate.
        RequestOptions requestOptions = new RequestOptions()
                .override(resize, resize)
                .centerCrop()
                .placeholder(placeholder);
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * Native Image Loading
     *
     * @return void
     */
    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // No asBitmap here, so Glide chooses the decoded type from the source.
        RequestOptions requestOptions = new RequestOptions()
                .override(resizeX, resizeY)
                .priority(Priority.HIGH)
                .centerCrop();
        Glide.with(context)
                .load(uri)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * Native Image Loading
     *
     * @return void
     */
    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        RequestOptions requestOptions = new RequestOptions()
                .override(resizeX, resizeY)
                .priority(Priority.HIGH)
                .centerCrop();

        // asGif keeps the animation, which matches supportAnimatedGif returning true.
        Glide.with(context)
                .asGif()
                .load(uri)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * supportAnimatedGif
     *
     * @return boolean
     */
    @Override
    public boolean supportAnimatedGif() {
        return true;
    }

}
