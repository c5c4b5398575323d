package com.teltavel.facefilter.imagethumb;

import android.graphics.Bitmap;

import java.util.ArrayList;

import team.uptech.motionviews.widget.entity.FaceEntity;
import team.uptech.motionviews.widget.entity.MotionEntity;

/**
 * One photo of the editor: its path, thumbnail and bitmap, size, the faces found in it and the
 * shapes added on it. The thumbnail strip shows it and the overlay draws its entities.
 */
public class ImageItem {
    public interface Loader {
        void load(ImageItem item);
    }

    private final int id;
    private final Loader loader;
    private boolean loadRequested = false;
    private String path;
    private Bitmap thumbnail;
    private Bitmap bitmap;
    private int width;
    private int height;
    private boolean selected = false;
    private volatile boolean ready = false;
    private ArrayList<FaceEntity> faces = new ArrayList<>();
    // The shapes are the entity list that the overlay draws and hit-tests.
    private final ArrayList<MotionEntity> entities = new ArrayList<>();

    public ImageItem(int id, Loader loader) {
        this.id = id;
        this.loader = loader;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // An item without a path holds no photo.
    public boolean isPlaceholder() {
        return path == null;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Asks the loader once for a bitmap that is not there yet, and returns what it has now.
     */
    public Bitmap getBitmap() {
        if (bitmap == null && !loadRequested && loader != null) {
            loadRequested = true;
            loader.load(this);
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // Ready once the analysis has reported this photo's faces, none or more.
    public boolean isReady() {
        return ready;
    }

    public ArrayList<FaceEntity> getFaces() {
        return faces;
    }

    public void setFaceEntities(ArrayList<FaceEntity> faces) {
        this.faces = faces;
        ready = true;
    }

    public ArrayList<MotionEntity> getEntities() {
        return entities;
    }

    public ArrayList<MotionEntity> getShapes() {
        return entities;
    }

    public int getLastIndex() {
        return faces.size() + entities.size();
    }

    public int getFaceCount() {
        return faces.size();
    }

    public int getSelectedCount() {
        int count = 0;
        for (FaceEntity face : faces) {
            if (face.isActive())
                count++;
        }
        return count;
    }

    public void selectAllFaces() {
        for (FaceEntity face : faces) {
            face.setActive(true);
        }
    }

    public void deselectAllFaces() {
        for (FaceEntity face : faces) {
            face.setActive(false);
        }
    }
}
