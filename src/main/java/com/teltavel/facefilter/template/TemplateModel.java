package com.teltavel.facefilter.template;

import android.graphics.Bitmap;

import com.teltavel.facefilter.SettingActivity;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import team.uptech.motionviews.widget.entity.MaskEntity;
import team.uptech.motionviews.widget.entity.WatermarkEntity;

/**
 * A saved project: the project file (filePath), its media file (name), its kind and its mask
 * layers, or only their count when just the header was read. VideoTemplate and PhotoTemplate are
 * its two kinds, chosen by the media.
 */
public class TemplateModel {

    public enum Type { DRAFT, TEMPLATE }

    private final String filePath;
    private final String name;
    private final Type type;
    private final long id;
    private final long clientId;
    private final int stickerVersion;
    private List<MaskEntity> stickers;
    private int layerCount;
    private int version;
    private boolean hasBackground;
    private WatermarkEntity watermark;
    private Bitmap thumbnail;
    private boolean missing;
    long duration;

    public TemplateModel(String filePath, String name, List<MaskEntity> stickers, Type type, long id, long clientId, int stickerVersion) {
        this(filePath, name, type, id, clientId, stickerVersion);
        this.stickers = stickers;
    }

    public TemplateModel(String filePath, String name, Type type, long id, long clientId, int stickerVersion) {
        this.filePath = filePath;
        this.name = name;
        this.type = type;
        this.id = id;
        this.clientId = clientId;
        this.stickerVersion = stickerVersion;
    }

    /**
     * The kind of project by its media: a VideoTemplate for a video file, else a PhotoTemplate.
     */
    static TemplateModel create(String filePath, String name, Type type, long id, long clientId, int stickerVersion) {
        String mime = URLConnection.guessContentTypeFromName(name);
        if (mime != null && mime.startsWith("video")) {
            return new VideoTemplate(filePath, name, type, id, clientId, stickerVersion);
        }
        return new PhotoTemplate(filePath, name, type, id, clientId, stickerVersion);
    }

    public String getFilePath() { return filePath; }

    public String getName() { return name; }

    public Type getType() { return type; }

    public long getId() { return id; }

    public long getClientId() { return clientId; }

    public int getStickerVersion() { return stickerVersion; }

    public List<MaskEntity> getStickers() { return stickers; }

    /**
     * With layers, the ones the writer stores (those with points); otherwise the count read from
     * the header.
     */
    public int getLayerCount() {
        if (stickers == null) {
            return layerCount;
        }
        int count = 0;
        for (MaskEntity sticker : stickers) {
            if (!sticker.getPoints().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    public void setLayerCount(int layerCount) { this.layerCount = layerCount; }

    public void setVersion(int version) { this.version = version; }

    public boolean hasBackground() { return hasBackground; }

    public void setHasBackground(boolean hasBackground) { this.hasBackground = hasBackground; }

    /**
     * Without a watermark layer the background text is the watermark name from the settings.
     */
    public String getBackgroundText() { return SettingActivity.watermarkName; }

    public boolean hasWatermark() { return watermark != null; }

    public WatermarkEntity getWatermark() { return watermark; }

    public void setWatermark(WatermarkEntity watermark) { this.watermark = watermark; }

    /**
     * The thumbnail is made from the media file.
     */
    public String getThumbnailPath() { return name; }

    public Bitmap getThumbnail() { return thumbnail; }

    public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }

    public boolean isMissing() { return missing; }

    public void setMissing(boolean missing) { this.missing = missing; }

    /**
     * The media's duration in milliseconds; 0 for a photo.
     */
    public long getDuration() { return duration; }

    public String getLastModified() {
        return DateFormat.getDateTimeInstance().format(new Date(new File(filePath).lastModified()));
    }
}
