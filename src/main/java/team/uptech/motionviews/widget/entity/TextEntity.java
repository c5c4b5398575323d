/*
 * Renders a text layer into an offscreen bitmap and places that bitmap on the canvas through a
 * matrix built from the layer's position, rotation and scale. Two models are kept: layer, and
 * textModel, a working copy. The bitmap is always rendered from textModel, while updateMatrix uses
 * textModel only while selected; updateModel and setHeld copy layer back into textModel.
 * updateBitmap does nothing until viewBound, the font provider and a positive canvas size all
 * exist. The constructor, setViewBound, setTypefaceProvider and refreshBitmap trigger it. Drawing
 * happens only in edit mode, and hit tests map the bitmap's corners through the same matrix.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltavel.facefilter.SettingActivity;

import team.uptech.motionviews.viewmodel.Font;
import team.uptech.motionviews.viewmodel.TextLayer;
import utils.FontProvider;
import utils.MathUtils;

public class TextEntity extends MotionEntity {
    boolean dirty = false;
    /**
     * Scratch buffer for corners mapped through matrix, reused by drawGuides and containsPoint so
     * no arrays are allocated per frame.
     */
    private final float[] mappedPoints = new float[10];
    /**
     * Factor that fits the bitmap to the view width. Since renderText makes the bitmap exactly
     * viewBound.width() wide, it is 1 right after each render.
     */
    protected float scale;
    /**
     * Bitmap-space rectangle corners as x,y pairs, clockwise from top-left; index 8 leads
     * drawGuides' outline back to the origin.
     */
    protected final float[] corners = new float[10];
    protected final Matrix matrix = new Matrix();
    private final PointF topLeft = new PointF();
    private final PointF topRight = new PointF();
    private final PointF bottomRight = new PointF();
    private final PointF bottomLeft = new PointF();
    /**
     * Owned by this entity: it is recycled when a render replaces it, in recycleBitmap, and in
     * finalize.
     */
    @Nullable private Bitmap textBitmap;
    private final TextPaint textPaint;
    private TextLayer textModel;
    private FontProvider typefaceProvider;

    /**
     * textModel starts as a copy of model, while layer is model itself. The bitmap is built only
     * when a view bound is given; copy() passes null, so its result has no bitmap until
     * setViewBound.
     */
    public TextEntity(@NonNull TextLayer model, @Nullable Rect viewBound, @IntRange(from = 1) int boundWidth, @IntRange(from = 1) int boundHeight, @Nullable FontProvider typefaceProvider, int imageSource) {
        super(model, viewBound, boundWidth, boundHeight, imageSource);
        this.layer = model;
        this.textModel = new TextLayer(model);
        this.typefaceProvider = typefaceProvider;
        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        if (viewBound != null) {
            updateBitmap(false);
        }
    }

    @NonNull
    private Bitmap renderText(@NonNull TextLayer model, @Nullable Bitmap textBitmap) {
        int textAreaWidth = viewBound.width();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(model.getFont().getSize() * viewBound.width());
        textPaint.setColor(model.getFont().getColor());
        textPaint.setTypeface(typefaceProvider.getTypeface(model.getFont().getTypeface()));
        StaticLayout textLayout = new StaticLayout(model.getText(), textPaint, textAreaWidth,
                Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, true);
        int bitmapHeight = textLayout.getHeight();
        int canvasHeight = this.canvasHeight;
        // The bitmap is at least 13% of the canvas height tall
        bitmapHeight = (int) (canvasHeight * Math.max(0.13f, bitmapHeight * 1.0f / canvasHeight));
        if (textBitmap == null || textBitmap.getWidth() != textAreaWidth || textBitmap.getHeight() != bitmapHeight) {
            textBitmap = Bitmap.createBitmap(textAreaWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        } else {
            // Clears the reused bitmap so the previous text does not show through.
            textBitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(textBitmap);
        canvas.save();
        if (textLayout.getHeight() < bitmapHeight) {
            // Centers short text vertically. With canvasHeight 2000, a 120 px layout gets a 260 px
            // bitmap and is shifted down (260 - 120) / 2 = 70 px.
            canvas.translate(0F, (bitmapHeight - textLayout.getHeight()) / 2);
        }
        textLayout.draw(canvas);
        canvas.restore();
        return textBitmap;
    }

    public static TextLayer createDefaultModel() {
        TextLayer model = new TextLayer();
        Font defaultStyling = new Font();
        defaultStyling.setColor(SettingActivity.textColor);
        defaultStyling.setSize(0.075f);
        defaultStyling.setTypeface(SettingActivity.textTypeface);
        model.setFont(defaultStyling);
        model.setText(SettingActivity.textContent);
        model.setX(0f);
        model.setY(0.5f);
        model.setInitialScale(0.5f);
        model.setScale(0.5f);

        return model;
    }

    /**
     * The calls with offsets 0 and 2 draw segments between consecutive mapped corners, which
     * together outline the rectangle. borderPaint stays yellow after the call, at the alpha it had.
     */
    private void drawGuides(Canvas canvas) {
        matrix.mapPoints(mappedPoints, corners);
        borderPaint.setColor((borderPaint.getAlpha() << 24) | (Color.YELLOW & 0xFFFFFF));
        canvas.drawLines(mappedPoints, 0, 8, borderPaint);
        canvas.drawLines(mappedPoints, 2, 8, borderPaint);
    }

    private void updateBitmap(boolean refreshPosition) {

        if (viewBound == null || typefaceProvider == null || canvasHeight <= 0 || canvasWidth <= 0) {
            return;
        }

        // Captured before re-rendering so that, when refreshPosition is true, the entity can be
        // re-centered on the same point after the bitmap size changes.
        PointF previousCenter = absoluteCenter(textModel);
        Bitmap previousTextBitmap = textBitmap;
        textBitmap = renderText(getTextModel(), textBitmap);
        // Recycles only when renderText allocated a new bitmap; a reused bitmap is still the
        // current one.
        if (previousTextBitmap != null && previousTextBitmap != textBitmap && !previousTextBitmap.isRecycled()) {
            previousTextBitmap.recycle();
        }

        float width = textBitmap.getWidth();
        float height = textBitmap.getHeight();

        scale = viewBound.width() * 1.0F / width;

        corners[0] = 0F;
        corners[1] = 0F;
        corners[2] = width;
        corners[3] = 0F;
        corners[4] = width;
        corners[5] = height;
        corners[6] = 0F;
        corners[7] = height;
        corners[8] = 0F;
        corners[8] = 0f;

        // Stored on textModel, for example 1000 / 260 ≈ 3.85.
        getTextModel().setAspectRatio(width / height);
        if (refreshPosition) {
            moveCenterTo(previousCenter, null);
        }
    }

    @Override
    public void setViewBound(Rect bound) {
        // Re-renders because the view width sets both the text size and the bitmap width.
        super.setViewBound(bound);
        updateBitmap(false);
    }

    @Override
    public boolean isTouchable() {
        return isInEditMode();
    }

    public PointF getCenterPoint() {
        return new PointF(getCenterX(), getCenterY());
    }

    public float getCenterX() {
        // With x 0.1, a view width of 1000, a 1000 px bitmap and scale 1, this gives 100 + 500 =
        // 600.
        return layer.getX() * viewBound.width() + scale * getBitmapWidth() * 0.5F;
    }

    public float getCenterY() {
        return layer.getY() * viewBound.height() + scale * getBitmapHeight() * 0.5F;
    }

    /**
     * Copies the layer field by field into a fresh TextLayer and Font, so the copy shares no model
     * objects. It starts without a view bound and therefore without a bitmap.
     */
    public TextEntity copy() {
        TextLayer srcModel = (TextLayer) layer;
        TextLayer newModel = new TextLayer();
        newModel.setAspectRatio(srcModel.getAspectRatio());
        newModel.setRotationInDegrees(srcModel.getRotationInDegrees());
        Font styling = new Font();
        styling.setTypeface(srcModel.getFont().getTypeface());
        styling.setSize(srcModel.getFont().getSize());
        styling.setColor(srcModel.getFont().getColor());
        newModel.setFont(styling);
        newModel.setText(srcModel.getText());
        newModel.setY(srcModel.getY());
        newModel.setX(srcModel.getX());
        newModel.setScale(srcModel.getScale());
        newModel.setInitialScale(srcModel.getInitialScale());

        TextEntity newEntity = new TextEntity(newModel, null, getCanvasWidth(), getCanvasHeight(), typefaceProvider, -1);
        newEntity.setInEditMode(isInEditMode());

        return newEntity;
    }

    /**
     * Performs the same deep copy, but pushes it into an existing entity. updateModel does not
     * re-render, so the target keeps its old bitmap until something calls updateBitmap, for
     * example refreshBitmap.
     */
    public void copyStateTo(TextEntity newEntity) {
        TextLayer srcModel = (TextLayer) layer;
        TextLayer newModel = new TextLayer();
        newModel.setAspectRatio(srcModel.getAspectRatio());
        newModel.setRotationInDegrees(srcModel.getRotationInDegrees());
        Font styling = new Font();
        styling.setTypeface(srcModel.getFont().getTypeface());
        styling.setSize(srcModel.getFont().getSize());
        styling.setColor(srcModel.getFont().getColor());
        newModel.setFont(styling);
        newModel.setText(srcModel.getText());
        newModel.setY(srcModel.getY());
        newModel.setX(srcModel.getX());
        newModel.setScale(srcModel.getScale());
        newModel.setInitialScale(srcModel.getInitialScale());
        newEntity.updateModel(newModel);
        newEntity.setInEditMode(isInEditMode());
    }

    protected void drawTextBitmap(@NonNull Canvas canvas, @Nullable Paint parentPaint) {
        if (textBitmap != null) {
            canvas.drawBitmap(textBitmap, matrix, parentPaint);
        }
    }

    public void draw(@NonNull Canvas canvas, @Nullable Paint parentPaint) {
        // Outside edit mode nothing is drawn. The matrix is rebuilt every frame because the model
        // can change between frames.
        if (!isInEditMode()) return;
        updateMatrix();
        canvas.save();
        drawTextBitmap(canvas, parentPaint);
        if (isSelected()) {
            int colorAlpha = borderPaint.getAlpha();
            if (parentPaint != null) {
                // Lets the guides fade with the parent paint; the border's own alpha is restored
                // right after drawing.
                borderPaint.setAlpha(parentPaint.getAlpha());
            }
            drawGuides(canvas);
            borderPaint.setAlpha(colorAlpha);
        }
        canvas.restore();
    }

    @Nullable
    public Bitmap getTextBitmap() {
        return textBitmap;
    }

    @NonNull
    public TextLayer getTextModel() {
        return textModel;
    }

    public FontProvider getTypefaceProvider() {
        return typefaceProvider;
    }

    @Override
    protected void applyDefaultBorderColor() {
    }

    public int getBitmapHeight() {
        return textBitmap != null ? textBitmap.getHeight() : 0;
    }

    public int getBitmapWidth() {
        return textBitmap != null ? textBitmap.getWidth() : 0;
    }

    /**
     * Places the entity with its center 1 px inside the bottom-right corner, sizing it by the
     * bitmap's aspect ratio. With a 1000x2000 bound, scale 0.5 and a 1000x260 bitmap, the object
     * is 500x130, so the center goes to (749, 1934).
     */
    public void placeAtBottom() {
        float objectWidth = getBound().width() * getLayer().getScale();
        float objectHeight = getBound().width() * getLayer().getScale() * this.getBitmapHeight() / this.getBitmapWidth();
        moveCenterTo(new PointF(getBound().width() - objectWidth / 2 - 1, getBound().height() - objectHeight / 2 - 1), null);
    }

    public boolean containsPoint(PointF point) {
        updateMatrix();
        matrix.mapPoints(mappedPoints, corners);

        topLeft.x = mappedPoints[0];
        topLeft.y = mappedPoints[1];
        topRight.x = mappedPoints[2];
        topRight.y = mappedPoints[3];
        bottomRight.x = mappedPoints[4];
        bottomRight.y = mappedPoints[5];
        bottomLeft.x = mappedPoints[6];
        bottomLeft.y = mappedPoints[7];

        // Splits the transformed quadrilateral along the topLeft-bottomRight diagonal into two
        // triangles, so rotated text is hit-tested exactly.
        return MathUtils.pointInTriangle(point, topLeft, topRight, bottomRight) || MathUtils.pointInTriangle(point, this.topLeft, this.bottomLeft, this.bottomRight);
    }

    public void recycleBitmap() {
        // The isRecycled check keeps repeated calls from recycling twice.
        if (textBitmap != null && !textBitmap.isRecycled()) {
            textBitmap.recycle();
            textBitmap = null;
        }
    }

    public void setTypefaceProvider(FontProvider provider) {
        this.typefaceProvider = provider;
        // Re-renders with the new typeface without moving the entity.
        updateBitmap(false);
    }

    @Override
    protected void applyPressedBorderColor() {
    }

    /**
     * Copies into layer first, then from layer into textModel, so both models end up equal.
     */
    public void updateModel(TextLayer newModel) {
        ((TextLayer) layer).copyFrom(newModel);
        textModel.copyFrom((TextLayer) layer);
    }

    public void setInEditMode(boolean isInEditMode) {
        inEditMode = isInEditMode;
    }

    public void refreshBitmap() {
        // Re-renders while keeping the entity's center fixed.
        updateBitmap(true);
    }

    /**
     * The pre-operations apply to points in reverse order: scale the bitmap to view width,
     * translate to the layer position, rotate about the center, then apply the layer's scale about
     * the center. With viewBound (0,0,1000,2000), x 0.1, y 0.5 and a 1000x260 bitmap, dx is 100,
     * dy is 1000, and the center is (600, 1130).
     */
    protected void updateMatrix() {
        matrix.reset();

        // While selected, the working copy is shown; otherwise the committed layer is shown.
        TextLayer modelToMap = isSelected() ? textModel : (TextLayer) layer;

        float dx = viewBound.left + modelToMap.getX() * viewBound.width();
        float dy = viewBound.top + modelToMap.getY() * viewBound.height();
        float centerX = dx + scale * getBitmapWidth() * 0.5F;
        float centerY = dy + scale * getBitmapHeight() * 0.5F;

        float angle = modelToMap.getRotationInDegrees();
        // This local shadows the field: scale is the layer's scale, and this.scale is the
        // bitmap-to-view fit.
        float scale = modelToMap.getScale();

        matrix.preScale(scale, scale, centerX, centerY);
        matrix.preRotate(angle, centerX, centerY);
        matrix.preTranslate(dx, dy);
        matrix.preScale(this.scale, this.scale);
    }

    @Override
    protected void applyIdleBorderColor() {
    }

    @Override
    public void setHeld(boolean isHeld) {
        super.setHeld(isHeld);
        // Re-syncs the working copy from layer whenever the held state changes.
        textModel.copyFrom((TextLayer) layer);
    }

    @Override
    protected void applySelectedBorderColor() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            recycleBitmap();
        } finally {
            super.finalize();
        }
    }
}
