/*
 * The video kind of project; the constructor reads the duration once with MediaMetadataRetriever.
 */
package com.teltavel.facefilter.template;

import android.media.MediaMetadataRetriever;

/**
 * A project whose media is a video; its duration is read from the file.
 */
public class VideoTemplate extends TemplateModel {

    public VideoTemplate(String filePath, String name, Type type, long id, long clientId, int stickerVersion) {
        super(filePath, name, type, id, clientId, stickerVersion);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(name);
            // A missing duration or any failure here leaves duration at 0 and only logs the
            // exception.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release runs in every case, and its own failure is logged too.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public long getVideoDuration() {
        return getDuration();
    }
}
