/*
 * Holds the stored state of one mask layer: its current bounds, a map of bounds keyed by long
 * values, the covering mode with its colour, blur radius and effect level, and a revision number.
 * The view bound, canvas size and number are fixed at construction. The other state is set
 * afterwards through setters, which turn raw int codes into the ColorMode and Revision types
 * defined here; MaskShape gives the int codes of the two drawable shapes.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import java.util.concurrent.ConcurrentHashMap;

import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * A saved mask layer: its bounds by time (point keys), how it covers (mask type and the one value
 * that type uses) and the revision it was made with.
 */
public abstract class MaskEntity {
    /**
     * Not final, because setPoints can replace it.
     */
    protected EntityBounds bounds;
    protected final Rect viewBound;
    protected final int canvasWidth;
    protected final int canvasHeight;
    protected final int number;
    /**
     * setPoints stores the caller's map object itself, so later changes the caller makes to that
     * map show up here.
     */
    private ConcurrentHashMap<Long, EntityBounds> points = new ConcurrentHashMap<>();
    /**
     * Until the setters run, the mode is AVERAGE_COLOR (code 1), the revision is 1, and the three
     * ints are 0.
     */
    private ColorMode maskType = ColorMode.AVERAGE_COLOR;
    private int customColor;
    private int blurRadius;
    private int effectLevel;
    private Revision revision = new Revision(1);

    protected MaskEntity(EntityBounds bounds, Rect viewBound, int canvasWidth, int canvasHeight, int number) {
        this.bounds = bounds;
        this.viewBound = viewBound;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.number = number;
    }

    public ConcurrentHashMap<Long, EntityBounds> getPoints() {
        return points;
    }

    /**
     * A non-null bounds also becomes the layer's current bounds.
     */
    public void setPoints(ConcurrentHashMap<Long, EntityBounds> points, EntityBounds bounds) {
        this.points = points;
        if (bounds != null) {
            this.bounds = bounds;
        }
    }

    public ColorMode getMaskType() {
        return maskType;
    }

    public void setMaskType(int value) {
        // Unknown codes fall back to AVERAGE_COLOR, so setMaskType(5) gives MEDIAN_BLUR while 0 or
        // 7 gives AVERAGE_COLOR.
        maskType = ColorMode.fromValue(value);
    }

    public int getCustomColor() {
        return customColor;
    }

    public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    public int getEffectLevel() {
        return effectLevel;
    }

    public void setEffectLevel(int effectLevel) {
        this.effectLevel = effectLevel;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(int value) {
        // Each call wraps the int in a new Revision. The Revision constructor is package-private,
        // so outside this package a Revision comes only from here or from the default.
        revision = new Revision(value);
    }

    /**
     * The revision of the mask a layer was made with, as stored in the project file.
     */
    public static class Revision {
        private final int value;

        Revision(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ColorMode {
        AVERAGE_COLOR(1), CUSTOM_COLOR(2), RANDOM_COLOR(3), GAUSSIAN_BLUR(4), MEDIAN_BLUR(5), BLACK_WHITE(6);

        private final int value;

        ColorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ColorMode fromValue(int value) {
            for (ColorMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return AVERAGE_COLOR;
        }
    }

    public enum MaskShape {
        RECTANGLE(0), ELLIPSE(1);

        private final int value;

        MaskShape(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MaskShape fromValue(int value) {
            // Only code 1 gives ELLIPSE; 0 and every other value, negatives included, give
            // RECTANGLE.
            return value == ELLIPSE.value ? ELLIPSE : RECTANGLE;
        }
    }
}
