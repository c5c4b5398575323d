/*
 * The photo kind of project that TemplateModel.create makes.
 */
package com.teltavel.facefilter.template;

/**
 * A project whose media is a photo.
 */
public class PhotoTemplate extends TemplateModel {

    public PhotoTemplate(String filePath, String name, Type type, long id, long clientId, int stickerVersion) {
        super(filePath, name, type, id, clientId, stickerVersion);
    }

    /**
     * Whole seconds, truncated: 2999 ms gives 2.
     */
    public long getSeconds() {
        return getDuration() / 1000;
    }
}
