package com.teltavel.facefilter.share;

import android.graphics.Bitmap;

/**
 * One image of the share carousel: its file path and, once loaded, its bitmap.
 */
public class ImageItem {
    private final String path;
    private Bitmap bitmap;

    public ImageItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
