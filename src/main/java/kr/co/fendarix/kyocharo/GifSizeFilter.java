/*
 * Matisse filter that returns a localized refusal message for a GIF outside the set bounds, and
 * null when an item passes.
 */
package kr.co.fendarix.kyocharo;

import android.content.Context;

import com.zhihu.matisse.Item;
import com.zhihu.matisse.filter.Filter;

/**
 * Refuses a GIF narrower than minWidth, lower than minHeight or larger than maxSize bytes;
 * other images pass.
 */
public class GifSizeFilter extends Filter {
    private final int minWidth;
    private final int minHeight;
    private final int maxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSize) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSize;
    }

    @Override
    public String filter(Context context, Item item) {
        if (!item.isGif()) {
            return null;
        }
        if (item.width < minWidth || item.height < minHeight || item.size > maxSize) {
            // The size limit is shown in whole megabytes by integer division, so 10485760 bytes
            // reads as 10, while a limit under 1048576 bytes would read as 0.
            return context.getString(R.string.gif_size_error, minWidth, minHeight, maxSize / 1024 / 1024);
        }
        return null;
    }
}
