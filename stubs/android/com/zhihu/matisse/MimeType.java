/*
 * Stand-in for the picker library com.zhihu.matisse, which no registry here serves (see Matisse):
 * the picture types it can list.
 */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/x-ms-bmp"), WEBP("image/webp");

    private final String name;

    MimeType(String name) {
        this.name = name;
    }

    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    @Override
    public String toString() {
        return name;
    }
}
