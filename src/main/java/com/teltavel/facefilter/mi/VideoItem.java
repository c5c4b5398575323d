/*
 * Holds one video's content Uri, display name, duration and size as fixed values, plus a thumbnail
 * bitmap that starts null and is set later through setThumbnail.
 */
package com.teltavel.facefilter.mi;

import android.graphics.Bitmap;
import android.net.Uri;

public class VideoItem {
    private final long duration;
    private final String displayName;
    private final Uri uri;
    private final int size;
    /**
     * Null until setThumbnail; VideoAdapter shows its loading panel while it is null.
     */
    private Bitmap thumbnailBitmap;

    public VideoItem(Uri uri, String displayName, long duration, int videoSize){
        this.uri = uri;
        this.displayName = displayName;
        this.duration = duration;
        this.size = videoSize;
    }

    public long getDuration() {
        return duration;
    }

    public String getName() {
        return displayName;
    }

    public int getSize() {
        return size;
    }

    public Bitmap getThumbnail() {
        return thumbnailBitmap;
    }

    public Uri getUri() {
        return uri;
    }

    public void setThumbnail(Bitmap thumbnail) {
        thumbnailBitmap = thumbnail;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
