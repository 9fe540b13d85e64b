/*
 * Stand-in for the picker library com.zhihu.matisse, which no registry here serves (see Matisse):
 * one picture of the device's MediaStore.
 */
package com.zhihu.matisse;

import android.net.Uri;

public class Item {
    public final Uri uri;
    public final String mimeType;
    public final long size;
    public final int width;
    public final int height;

    public Item(Uri uri, String mimeType, long size, int width, int height) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
        this.width = width;
        this.height = height;
    }

    public boolean isGif() {
        return MimeType.GIF.toString().equals(mimeType);
    }
}
