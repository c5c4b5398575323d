/*
 * Draws one overlay entity and answers touch tests for it. The bounds stay in fractions of the
 * player rect, and each draw or hit test converts them to view pixels against the current
 * playerRect, so replacing that rect moves the entity without touching its bounds. Drawing needs
 * both a player rect and a paint given through setPaint. The subclass hooks colour that one shared
 * paint, and draw switches its style between passes. Capability checks return fixed answers, and
 * any call to setDragging or setTransforming snapshots the bounds into startBounds.
 */
package team.uptech.motionviews.widget.entity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import geometry.GeometryUtils;
import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * An entity of the overlay. Its bounds are fractions of the player rect (x and y the offset,
 * width and height the size); it is drawn in that rect with the colours the three hooks set:
 * the secondary colour fills it, the primary colour outlines it and the accent colour paints the
 * resize handle.
 */
public abstract class MotionEntity {
    /**
     * Touch radius of the handle in pixels. The circle is drawn at half this size, 20, so the hit
     * area is wider than the visible dot.
     */
    private static final float HANDLE_RADIUS = 40.0F;

    protected final EntityBounds bounds;
    private EntityBounds startBounds;
    protected Paint paint;
    protected boolean selected = false;
    private Rect playerRect;
    private int viewWidth;
    private int viewHeight;
    private int layerIndex;
    private float angle = 0.0F;
    private boolean flippedX = false;
    private boolean flippedY = false;
    private boolean editable = true;
    private boolean selectable = false;
    private boolean showHandles = false;
    private boolean locked = false;
    private boolean modified = false;
    private boolean dragging = false;
    private boolean transforming = false;
    private boolean includedInExport = false;
    private MaskEntity.ColorMode blurType = MaskEntity.ColorMode.AVERAGE_COLOR;
    private int blurRadius;
    private int param;
    private Context context;

    public MotionEntity(@NonNull EntityBounds bounds, @Nullable Rect rectangle,
                        int width, int height, int entityIndex) {
        this.bounds = bounds;
        // startBounds holds a copy taken at construction until a call to setDragging or
        // setTransforming takes a new one.
        this.startBounds = bounds.copy();
        this.playerRect = rectangle;
        this.viewWidth = width;
        this.viewHeight = height;
        this.layerIndex = entityIndex;
    }

    protected abstract void updatePrimaryColor();

    protected abstract void updateSecondaryColor();

    protected abstract void updateAccentColor();

    public void draw(@NonNull Canvas canvas, @Nullable Paint drawingPaint) {
        // With no player rect the fractions cannot be mapped to pixels, and with no paint there is
        // nothing to draw with, so the entity is skipped.
        if (playerRect == null || paint == null) {
            return;
        }
        RectF rect = getScreenRect();
        canvas.save();
        // The rotation is about the rect's centre, and the save/restore pair undoes it, so later
        // drawing on this canvas is unrotated.
        canvas.rotate(angle, rect.centerX(), rect.centerY());
        // Each hook runs before setStyle, so any style a hook sets is overridden. The fill goes
        // down first and the outline is drawn over it.
        updateSecondaryColor();
        paint.setStyle(Paint.Style.FILL);
        drawShape(canvas, rect, paint);
        updatePrimaryColor();
        paint.setStyle(Paint.Style.STROKE);
        drawShape(canvas, rect, paint);
        if (showHandles) {
            updateAccentColor();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(rect.right, rect.bottom, HANDLE_RADIUS / 2, paint);
        }
        // The extra paint draws the same shape last, on top of the rest and inside the rotation.
        if (drawingPaint != null) {
            drawShape(canvas, rect, drawingPaint);
        }
        canvas.restore();
    }

    protected void drawShape(@NonNull Canvas canvas, @NonNull RectF rect, @NonNull Paint paint) {
        canvas.drawRect(rect, paint);
    }

    // The bounds in view pixels.
    private RectF getScreenRect() {
        // Example: a player rect at left 100, top 50, 1000 by 500, with bounds x 0.2, y 0.1, width
        // 0.5, height 0.4, gives left 300, top 100, right 800, bottom 300.
        float left = playerRect.left + bounds.getX() * playerRect.width();
        float top = playerRect.top + bounds.getY() * playerRect.height();
        return new RectF(left, top, left + bounds.getWidth() * playerRect.width(),
                top + bounds.getHeight() * playerRect.height());
    }

    public boolean containsPoint(PointF point) {
        if (playerRect == null) {
            return false;
        }
        // Maps the touch into the same fractions as the bounds: with the rect above, (600, 200)
        // becomes (0.5, 0.3), and the inside test then takes the angle as well.
        PointF fraction = new PointF((point.x - playerRect.left) / playerRect.width(),
                (point.y - playerRect.top) / playerRect.height());
        return GeometryUtils.isPointInside(fraction, bounds, angle);
    }

    // The handle is the bottom-right corner, shown with the handles.
    public boolean isOnHandle(PointF point) {
        if (!showHandles || playerRect == null) {
            return false;
        }
        RectF rect = getScreenRect();
        // Measured from the unrotated bottom-right corner: with the rect above, a touch at (830,
        // 300) is 30 pixels away and counts as a hit.
        return Math.hypot(point.x - rect.right, point.y - rect.bottom) <= HANDLE_RADIUS;
    }

    public float getCenterX(@Nullable Rect rect) {
        Rect r = rect == null ? playerRect : rect;
        // A null rect means the player rect. With x 0.2 and width 0.5 the centre fraction is 0.45,
        // which in a rect at left 100 and 1000 wide is 550.
        return r.left + (bounds.getX() + bounds.getWidth() / 2) * r.width();
    }

    public float getCenterY(@Nullable Rect rect) {
        Rect r = rect == null ? playerRect : rect;
        return r.top + (bounds.getY() + bounds.getHeight() / 2) * r.height();
    }

    /**
     * Only the angle and the flips reset; the bounds stay as they are.
     */
    public void resetTransform() {
        angle = 0.0F;
        flippedX = false;
        flippedY = false;
    }

    public EntityBounds getBounds() {
        return bounds;
    }

    public EntityBounds getStartBounds() {
        return startBounds;
    }

    public float getAngle() {
        return angle;
    }

    public boolean isFlippedX() {
        return flippedX;
    }

    public boolean isFlippedY() {
        return flippedY;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    public void setPlayerRect(Rect playerRect) {
        this.playerRect = playerRect;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setShowHandles(boolean showHandles) {
        this.showHandles = showHandles;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * These are fixed answers that subclasses may override to change which gestures the entity
     * accepts.
     */
    public boolean isScalable() {
        return true;
    }

    public boolean isRotatable() {
        return false;
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean hasTapAction() {
        return false;
    }

    // Resizing from the handle is not offered; a drag moves the entity.
    public boolean isFreeResizable() {
        return false;
    }

    // A drag or a transform keeps the bounds it started from, to tell a real change at its end.
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        startGesture();
    }

    public void setTransforming(boolean transforming) {
        this.transforming = transforming;
        startGesture();
    }

    /**
     * Runs for both true and false, so ending a gesture also retakes startBounds. Nothing in this
     * class sets modified back to false.
     */
    private void startGesture() {
        startBounds = bounds.copy();
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public void setIncludedInExport(boolean includedInExport) {
        this.includedInExport = includedInExport;
    }

    public MaskEntity.ColorMode getBlurType() {
        return blurType;
    }

    public void setBlurType(MaskEntity.ColorMode blurType) {
        this.blurType = blurType;
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    public void setParam(int param) {
        this.param = param;
    }
}
