/*
 * Reads and writes a binary file format for templates and drafts using Java data streams. The
 * layout is a version int, a template flag, a length-prefixed name, a sticker version (from
 * version 7), an id, a client id and a layer count. An optional background block follows (version
 * 4 and up, with its style from version 5). Then, for each layer, come the mask type (version 3
 * and up), the shape type, a mask value, a revision (version 8 and up), a border map for shape 1,
 * and a point map. load parses the whole file and hands a TemplateModel to the Listener;
 * readHeader stops after the layer count; filterPathsByType reads only the template flag; save
 * writes the current version through a temporary file.
 */
package com.teltavel.facefilter.template;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import com.teltavel.facefilter.SettingActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import team.uptech.motionviews.viewmodel.EntityBounds;
import team.uptech.motionviews.viewmodel.TextLayer;
import team.uptech.motionviews.viewmodel.TextStyle;
import team.uptech.motionviews.widget.entity.EditModeEntity;
import team.uptech.motionviews.widget.entity.FreeformMaskEntity;
import team.uptech.motionviews.widget.entity.MaskEntity;
import team.uptech.motionviews.widget.entity.OvalMaskEntity;
import team.uptech.motionviews.widget.entity.RectMaskEntity;
import team.uptech.motionviews.widget.entity.WatermarkEntity;

/**
 * Instance state (listener, settings flag, last path) is shared by all calls on one instance, so a
 * later call can see what an earlier one set.
 */
public class TemplateSerializer {

    /**
     * Written as the first int of every save; readers branch on the version they read to accept
     * older layouts, so raising it needs a matching reader branch.
     */
    private static final int FORMAT_VERSION = 8;
    /**
     * When true, readFromStream attaches a WatermarkEntity to the loaded model, creating a default
     * layer if the file had no styled background.
     */
    private boolean useSettings = false;
    /**
     * Set by load, readHeader and save; readFromStream passes it into the TemplateModel it builds,
     * so it must be set before parsing starts.
     */
    private String currentPath;
    /**
     * Replaced on each load; readHeader uses whatever listener the most recent load left, which is
     * null before any load.
     */
    private Listener listener;

    /**
     * Returns nothing; results arrive only through listener callbacks. A missing file throws an
     * IOException that is caught and printed, so the listener gets no call.
     */
    public void load(String path, Listener listener) {
        this.listener = listener;
        DataInputStream is = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                currentPath = path;
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                is = new DataInputStream(bis);
                readFromStream(is);
            } else {
                throw new IOException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the DataInputStream also closes the buffered and file streams it wraps.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToStream writes them. Any read failure, or an unknown
     * shape type, ends parsing without calling onTemplateLoaded.
     */
    private void readFromStream(DataInputStream is) {
        try {
            int version = is.readInt();
            if (version == 1) {
                // format version 1 is reported to the listener and not loaded
                if (listener != null) {
                    listener.onStatus(1);
                }
                return;
            }
            boolean isTemplate = is.readBoolean();
            int textL = is.readInt();
            byte textBytes[] = readBytes(is, textL);
            // Decoded with the platform default charset, the same one getBytes uses when the name
            // is written.
            String text = new String(textBytes);
            // -1 marks files older than version 7, which store no sticker version.
            int stickerVersion = -1;
            if (version >= 7) {
                stickerVersion = is.readInt();
            }
            long id = is.readLong();
            long clientId = is.readLong();
            int layers = is.readInt();
            boolean hasBg = false;
            TextLayer backgroundModel = null;
            if (version >= 4) {
                // hasBg is kept even when no style follows, so the model still reports a
                // background.
                hasBg = is.readBoolean();
                if (hasBg) {
                    int bgTextL = is.readInt();
                    byte bgTextBytes[] = readBytes(is, bgTextL);
                    String bgText = new String(bgTextBytes);
                    // For version 4 files, or when the style flag is false, the background text is
                    // read only to advance the stream, and backgroundModel stays null.
                    if (version >= 5) {
                        boolean hasBgTextStyle = is.readBoolean();
                        if (hasBgTextStyle) {
                            // The order is rotation, x, y, scale, font size, color, then font
                            // name, matching the writer.
                            float rotation = is.readFloat();
                            float x = is.readFloat();
                            float y = is.readFloat();
                            float scale = is.readFloat();
                            float fontSize = is.readFloat();
                            int color = is.readInt();
                            int fontStrl = is.readInt();
                            byte bufFont[] = readBytes(is, fontStrl);
                            String font = new String(bufFont);
                            TextStyle textStyleModel = new TextStyle();
                            textStyleModel.setColor(color);
                            textStyleModel.setSize(fontSize);
                            textStyleModel.setFontName(font);
                            backgroundModel = new TextLayer();
                            backgroundModel.setText(bgText);
                            backgroundModel.setX(x);
                            backgroundModel.setY(y);
                            backgroundModel.setRotation(rotation);
                            backgroundModel.setScale(scale);
                            backgroundModel.setFont(textStyleModel);
                        }
                    }
                }
            }
            List<MaskEntity> stickers = new CopyOnWriteArrayList<>();
            // x is the zero-based layer index; each entity gets x + 1 as its layer number, so the
            // first layer is 1.
            for (int x = 0; x < layers; x++) {
                // Files before version 3 store no mask type, so every layer gets mask type 1.
                int maskType = 1;
                if (version >= 3) {
                    maskType = is.readInt();
                }
                int stickerType = is.readInt();
                int maskValue = is.readInt();
                // Files before version 8 store no revision and default to revision 1.
                int stickerRevision = version >= 8 ? is.readInt() : 1;
                ConcurrentHashMap<Long, EntityBounds> borders = null;
                // cachedScale is reset for every layer, so getScale is asked at most once per layer, and
                // only when a pre-version-6 point is read.
                float cachedScale = -1f;
                // Only shape type 1 carries a border map, and it comes before the point map.
                if (stickerType == 1) {
                    int borderCount = is.readInt();
                    // Maps are keyed by the long timestamp; a repeated key keeps the last value
                    // read.
                    borders = new ConcurrentHashMap<>(100, 0.9f);
                    for (int i = 0; i < borderCount; i++) {
                        long time = is.readLong();
                        float pointX = is.readFloat();
                        float pointY = is.readFloat();
                        float width = is.readFloat();
                        float height;
                        if (version >= 6) {
                            height = is.readFloat();
                        } else {
                            // files before version 6 lack the fourth value; it is derived from the listener's scale
                            if (cachedScale == -1f) {
                                cachedScale = listener.getScale();
                            }
                            // For example, with a width of 2.0 and a scale of 1.5 the derived fourth
                            // value is 3.0.
                            height = width * cachedScale;
                        }
                        EntityBounds point = new EntityBounds(pointX, pointY, width, height);
                        borders.put(time, point);
                    }
                }
                // Every layer has a point map, whose count may be zero.
                int dotCount = is.readInt();
                ConcurrentHashMap<Long, EntityBounds> dots = new ConcurrentHashMap<>(1000, 0.9f);
                for (int i = 0; i < dotCount; i++) {
                    long time = is.readLong();
                    float pointX = is.readFloat();
                    float pointY = is.readFloat();
                    float width = is.readFloat();
                    float height;
                    if (version >= 6) {
                        height = is.readFloat();
                    } else {
                        if (cachedScale == -1f) {
                            cachedScale = listener.getScale();
                        }
                        height = width * cachedScale;
                    }
                    EntityBounds point = new EntityBounds(pointX, pointY, width, height);
                    dots.put(time, point);
                }
                MaskEntity sticker;
                // Codes 1 to 4 mirror the writer's instanceof chain. Any other code returns from
                // the whole method, dropping the stickers already read and skipping the callback.
                switch (stickerType) {
                    case 1:
                        sticker = new EditModeEntity(-1L, -1L, new EntityBounds(), new Rect(), 1, 1, x + 1, null);
                        // Borders are attached only when at least one was read; otherwise the
                        // entity keeps its own.
                        if (!borders.isEmpty()) {
                            ((EditModeEntity) sticker).setBorders(borders);
                        }
                        break;
                    case 2:
                        sticker = new RectMaskEntity(new EntityBounds(), new Rect(), 1, 1, x + 1);
                        break;
                    case 3:
                        sticker = new OvalMaskEntity(new EntityBounds(), new Rect(), 1, 1, x + 1);
                        break;
                    case 4:
                        sticker = new FreeformMaskEntity(new EntityBounds(), new Rect(), 1, 1, x + 1);
                        break;
                    default:
                        return;
                }
                sticker.setPoints(dots, null);
                sticker.setMaskType(maskType);
                // How maskValue is used depends on the mask type: the color for custom color, the
                // radius for either blur, and the effect level otherwise. This mirrors the
                // writer's ternary.
                if (maskType == MaskEntity.ColorMode.CUSTOM_COLOR.getValue()) {
                    sticker.setCustomColor(maskValue);
                } else if (maskType == MaskEntity.ColorMode.GAUSSIAN_BLUR.getValue() || maskType == MaskEntity.ColorMode.MEDIAN_BLUR.getValue()) {
                    sticker.setBlurRadius(maskValue);
                } else {
                    sticker.setEffectLevel(maskValue);
                }
                sticker.setRevision(stickerRevision);
                stickers.add(sticker);
            }
            // A default watermark layer is used only in settings mode and only when the file gave
            // no styled background.
            if (backgroundModel == null && useSettings) {
                backgroundModel = WatermarkEntity.createDefaultLayer();
            }
            if (listener != null) {
                TemplateModel model = new TemplateModel(currentPath, text, stickers, isTemplate ? TemplateModel.Type.TEMPLATE : TemplateModel.Type.DRAFT, id, clientId, stickerVersion);
                model.setHasBackground(hasBg);
                model.setVersion(version);
                if (useSettings) {
                    WatermarkEntity settingsModel = new WatermarkEntity(backgroundModel, null, 1, 1, null, -1);
                    // The hidden flag comes from SettingActivity's static field at load time, not
                    // from the file.
                    settingsModel.setWatermarkHidden(SettingActivity.hideWatermark);
                    model.setWatermark(settingsModel);
                }
                listener.onTemplateLoaded(model);
            }
        } catch (Exception e) {
            // Exceptions land here, including EOF from a truncated file, and the listener is not
            // called.
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    public boolean save(TemplateModel templateModel) {
        String filePath = templateModel.getFilePath();
        if (filePath == null) {
            return false;
        }
        DataOutputStream os = null;
        boolean saved = false;
        File file = new File(filePath);
        // Every save rewrites the whole file, through a temporary file that replaces it only once
        // all bytes are out, so a failed write keeps the previous save and returns false.
        File tmp = new File(filePath + ".tmp");
        try {
            // createNewFile makes an empty target if none exists; the data itself goes into the
            // temporary file.
            if (file.exists() || file.createNewFile()) {
                currentPath = filePath;
                FileOutputStream fos = new FileOutputStream(tmp);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                os = new DataOutputStream(bos);
                // writeToStream reports an IOException as false instead of throwing it.
                saved = writeToStream(os, templateModel);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    // Flushing before close pushes the buffered bytes to the file.
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    // A failure to flush or close discards the save, so the temporary file is
                    // deleted below.
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        if (saved && tmp.renameTo(file)) {
            return true;
        }
        // Reached on any failure, so no leftover temporary file remains beside the target.
        tmp.delete();
        return false;
    }

    @SuppressLint("DefaultLocale")
    private boolean writeToStream(DataOutputStream os, TemplateModel templateModel) {
        // The model's name, not its path, is stored as the text field, which readers hand back as
        // the model text.
        String filePath = templateModel.getName();
        List<MaskEntity> mStickerItems = templateModel.getStickers();
        try {
            os.writeInt(FORMAT_VERSION);
            os.writeBoolean(templateModel.getType() == TemplateModel.Type.TEMPLATE);
            // The prefix counts encoded bytes, not characters, so readBytes reads back exactly
            // this many.
            os.writeInt(filePath.getBytes().length);
            os.write(filePath.getBytes());
            os.writeInt(templateModel.getStickerVersion());
            os.writeLong(templateModel.getId());
            os.writeLong(templateModel.getClientId());
            os.writeInt(templateModel.getLayerCount());
            os.writeBoolean(templateModel.hasBackground());
            if (templateModel.hasBackground()) {
                String backgroundText;
                // With a watermark, its text layer supplies the text; otherwise the model's
                // background text is used.
                if (!templateModel.hasWatermark()) {
                    backgroundText = templateModel.getBackgroundText();
                } else {
                    backgroundText = templateModel.getWatermark().getTextLayer().getText();
                }
                os.writeInt(backgroundText.getBytes().length);
                os.write(backgroundText.getBytes());
                // The style flag is simply hasWatermark; the style comes only from the watermark's
                // text layer, which readFromStream rebuilds into the background layer.
                os.writeBoolean(templateModel.hasWatermark());
                if (templateModel.hasWatermark()) {
                    os.writeFloat(templateModel.getWatermark().getTextLayer().getRotation());
                    os.writeFloat(templateModel.getWatermark().getTextLayer().getX());
                    os.writeFloat(templateModel.getWatermark().getTextLayer().getY());
                    os.writeFloat(templateModel.getWatermark().getTextLayer().getScale());
                    os.writeFloat(templateModel.getWatermark().getTextLayer().getFont().getSize());
                    os.writeInt(templateModel.getWatermark().getTextLayer().getFont().getColor());
                    os.writeInt(templateModel.getWatermark().getTextLayer().getFont().getFontName().getBytes().length);
                    os.write(templateModel.getWatermark().getTextLayer().getFont().getFontName().getBytes());
                }
            }
            for (int z = 0; z < mStickerItems.size(); z++) {
                MaskEntity item = mStickerItems.get(z);
                // A layer with an empty point map is skipped entirely, with no bytes written for
                // it.
                if (item.getPoints().isEmpty()) {
                    continue;
                }
                // The mask type is written before the shape type, matching the reader, which reads
                // maskType before stickerType.
                os.writeInt(item.getMaskType().getValue());
                // Stays 0 when the item matches none of the four classes.
                int type = 0;
                if (item instanceof EditModeEntity) {
                    type = 1;
                } else if (item instanceof RectMaskEntity) {
                    type = 2;
                } else if (item instanceof OvalMaskEntity) {
                    type = 3;
                } else if (item instanceof FreeformMaskEntity) {
                    type = 4;
                }
                os.writeInt(type);
                os.writeInt(item.getMaskType().getValue() == MaskEntity.ColorMode.CUSTOM_COLOR.getValue() ? item.getCustomColor() : (item.getMaskType().getValue() == MaskEntity.ColorMode.GAUSSIAN_BLUR.getValue() || item.getMaskType().getValue() == MaskEntity.ColorMode.MEDIAN_BLUR.getValue() ? item.getBlurRadius() : item.getEffectLevel()));
                // The revision is stored as its int value, which the reader reads back from
                // version 8 on.
                os.writeInt(item.getRevision().getValue());
                ConcurrentHashMap<Long, EntityBounds> borders;
                Iterator<Map.Entry<Long, EntityBounds>> iterator;
                // Each border entry is a long key plus four floats, 8 + 4 × 4 = 28 bytes. So 3
                // borders take 4 + 3 × 28 = 88 bytes including the count.
                if (type == 1) {
                    borders = ((EditModeEntity) item).getBorders();
                    int borderSize = borders.size();
                    iterator = borders.entrySet().iterator();
                    os.writeInt(borderSize);
                    while (iterator.hasNext()) {
                        Map.Entry<Long, EntityBounds> entry = iterator.next();
                        long key = entry.getKey();
                        EntityBounds value = entry.getValue();
                        os.writeLong(key);
                        os.writeFloat(value.getX());
                        os.writeFloat(value.getY());
                        os.writeFloat(value.getWidth());
                        os.writeFloat(value.getHeight());
                    }
                }
                ConcurrentHashMap<Long, EntityBounds> dots = item.getPoints();
                iterator = dots.entrySet().iterator();
                os.writeInt(dots.size());
                // Entries are written in the map's iteration order, not sorted; the reader keys
                // them by timestamp, so order does not matter.
                while (iterator.hasNext()) {
                    Map.Entry<Long, EntityBounds> entry = iterator.next();
                    long key = entry.getKey();
                    EntityBounds value = entry.getValue();
                    os.writeLong(key);
                    os.writeFloat(value.getX());
                    os.writeFloat(value.getY());
                    os.writeFloat(value.getWidth());
                    os.writeFloat(value.getHeight());
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads only up to the layer count, skipping the background and layers. Returns a model with
     * the layer count but no stickers, or null if the file is missing or a read fails.
     */
    public TemplateModel readHeader(String path) {
        DataInputStream is = null;
        TemplateModel item = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                currentPath = path;
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                is = new DataInputStream(bis);
                int version = is.readInt();
                if (version == 1) {
                    // format version 1 is reported to the listener
                    if (listener != null) {
                        listener.onStatus(1);
                    }
                }
                boolean isTemplate = is.readBoolean();
                int textL = is.readInt();
                byte textBytes[] = readBytes(is, textL);
                String text = new String(textBytes);
                int stickerVersion = -1;
                if (version >= 7) {
                    stickerVersion = is.readInt();
                }
                long id = is.readLong();
                long clientId = is.readLong();
                int layers = is.readInt();

                // Built through TemplateModel.create, not the full constructor used by
                // readFromStream, since no stickers are available here.
                item = TemplateModel.create(path, text, isTemplate ? TemplateModel.Type.TEMPLATE : TemplateModel.Type.DRAFT, id, clientId, stickerVersion);
                item.setVersion(version);
                item.setLayerCount(layers);
            } else {
                throw new IOException();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    /**
     * Static and stateless; for each path it reads only the version and the template flag. Missing
     * or unreadable files are simply left out of the results.
     */
    public static List<String> filterPathsByType(List<String> paths, TemplateModel.Type type) {
        List<String> results = new ArrayList<>();
        for (String filePath : paths) {
            DataInputStream is = null;
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    is = new DataInputStream(bis);
                    int version = is.readInt();
                    // The finally block still runs on this return, so the stream is closed.
                    if (version == 1) {
                        // a version 1 file aborts the whole filtering
                        return null;
                    }
                    boolean isTemplate = is.readBoolean();
                    // A true flag matches TEMPLATE and a false flag matches DRAFT; any other type
                    // value matches nothing.
                    if ((isTemplate && type == TemplateModel.Type.TEMPLATE) || (!isTemplate && type == TemplateModel.Type.DRAFT)) {
                        results.add(filePath);
                    }
                } else {
                    throw new IOException();
                }
            } catch (NumberFormatException e) {
                // IGNORE
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return results;
    }

    /**
     * Takes effect only for loads that run after this call.
     */
    public void setUseSettings(boolean useSettings) {
        this.useSettings = useSettings;
    }

    /**
     * Reads exactly length bytes in chunks of up to 8192, since one read may return fewer. A
     * negative length throws IOException, and an early end of stream throws EOFException.
     */
    private static byte[] readBytes(DataInputStream is, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        // Sized by min(length, 8192), so a huge length from a damaged file allocates nothing up
        // front; the buffer grows only as bytes arrive. For example, length 20000 can be read as
        // 8192, 8192 and 3616 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buf = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * onTemplateLoaded receives the parsed model, onStatus gets 1 for version-1 files, and
     * getScale supplies the factor used to derive the height of points in pre-version-6 files.
     */
    public interface Listener {

        void onTemplateLoaded(TemplateModel template);

        void onStatus(int status);

        float getScale();
    }
}
