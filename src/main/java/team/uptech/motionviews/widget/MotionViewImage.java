/*
 * Lets the user edit overlay entities (faces and shapes) drawn over a media frame that is fitted
 * into the view at the media's aspect ratio. One touch listener feeds each event to scale, rotate,
 * move and tap detectors, whose listeners select, resize or toggle entities, and finishTouch runs
 * when the finger lifts. A Mode field decides how taps act and which entity flags are on; the
 * public enter methods switch it through changeMode, which first runs the exit step of the old
 * mode. playerRect is recomputed in measure, layout and setMediaSize and is the frame that bounds
 * fractions refer to. redrawPending merges redraw requests until onDraw clears it, and selection
 * changes and edits are reported through MotionViewCallback.
 */
package team.uptech.motionviews.widget;

import actions.EditActions;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import com.almeros.android.multitouch.MoveGestureDetector;
import com.almeros.android.multitouch.RotateGestureDetector;
import com.teltavel.facefilter.imagethumb.ImageItem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import raltalio.player.Player;

import geometry.GeometryUtils;

import java.util.List;

import team.uptech.motionviews.viewmodel.EntityBounds;
import team.uptech.motionviews.widget.entity.MaskEntity;
import team.uptech.motionviews.widget.entity.FaceEntity;
import team.uptech.motionviews.widget.entity.ShapeEntity;
import team.uptech.motionviews.widget.entity.MotionEntity;

public class MotionViewImage extends FrameLayout {
    EditActions editActions = new EditActions();
    private ImageItem imageData = null;
    /**
     * Starts in FACE_DETECT, so taps toggle faces until one of the enter methods switches the
     * mode.
     */
    private Mode mode = Mode.FACE_DETECT;
    /**
     * Default media size used until setMediaSize runs; measuring and fitting read these, with
     * width and height already swapped for rotated media.
     */
    private int mediaWidth = 480;
    private int mediaHeight = 320;
    private boolean layoutDirty = false;
    /**
     * Area inside the view where the media is drawn, in view pixels. Entity bounds are fractions
     * of this rect, so every touch point is converted against it.
     */
    private Rect playerRect = new Rect();
    private Point touchOffset = new Point();
    /**
     * Set by invalidateView and cleared at the end of onDraw; while set, further invalidateView
     * calls are skipped, so at most one redraw is posted per frame.
     */
    private boolean redrawPending = false;
    /**
     * While true, invalidateView reports modified redraws through onEntityChanged, and newly added
     * entities start locked.
     */
    boolean entitiesLocked = false;
    @Nullable
    private MotionViewCallback callback;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat tapDetector;
    private MoveGestureDetector moveDetector;
    private RotateGestureDetector rotateDetector;
    private Paint borderPaint;
    private Paint overlayPaint;
    @Nullable
    private MotionEntity selectedEntity;
    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // The detectors are created by initView, which every constructor calls, so this check
            // only matters for events that arrive before that.
            if (scaleDetector != null) {
                // Every event goes to all four detectors in this order, so a single pinch can both
                // scale and move the selection within one event.
                scaleDetector.onTouchEvent(event);
                rotateDetector.onTouchEvent(event);
                moveDetector.onTouchEvent(event);
                tapDetector.onTouchEvent(event);

                // The end of a gesture is handled here rather than in a detector, so a drag or
                // pinch is committed even when no tap is recognized.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finishTouch(event);
                }
            }

            // Returning true consumes the event, which keeps the rest of the gesture coming to
            // this listener.
            return true;
        }
    };

    public MotionViewImage(Context context) {
        super(context);
        initView(context);
    }

    public MotionViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotionViewImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public MotionViewImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * True only for a non-null entity that is both editable and scalable; the null check lets
     * callers pass selectedEntity unchecked.
     */
    private boolean canScale(MotionEntity entity) {
        return entity != null && entity.isEditable() && entity.isScalable();
    }

    /**
     * Posting defers the refresh to the view's message queue, so several mode and flag changes in
     * one call stack are done before entities are refreshed and redrawn.
     */
    private void requestUpdate() {
        post(this::runPendingUpdate);
    }

    private boolean canRotate(MotionEntity entity) {
        return entity != null && entity.isEditable() && entity.isRotatable();
    }

    /**
     * Mode codes are compared, so asking for the current mode is a no-op. Otherwise the old mode's
     * exit step runs before the field changes, because exitCurrentMode switches on the old value.
     */
    private void changeMode(Mode newMode) {
        if (this.mode != null && newMode.getCode() == this.mode.getCode()) {
            return;
        }
        this.exitCurrentMode();
        this.setState(newMode);
        this.requestUpdate();
    }

    /**
     * Begins a body drag only when the touch lands inside an editable, draggable selected entity;
     * returns whether it started.
     */
    private boolean tryStartSelectedDrag(MotionEvent e) {
        if (this.selectedEntity != null && this.selectedEntity.isEditable() && this.selectedEntity.isDraggable()) {
            if (this.selectedEntity.containsPoint(new PointF(e.getX(), e.getY()))) {
                this.selectedEntity.setDragging(true);
                this.invalidateView(false);
                return true;
            }
        }
        return false;
    }

    private boolean tryStartDrag(MotionEvent e) {
        // canScale and canRotate both return false for null, so isOnHandle is never reached
        // without a selection.
        if ((this.canScale(this.selectedEntity) || this.canRotate(this.selectedEntity)) && this.selectedEntity.isOnHandle(new PointF(e.getX(), e.getY()))) {
            this.selectedEntity.setTransforming(true);
            this.invalidateView(false);
            return true;
        }
        return false;
    }

    /**
     * Same handle test as tryStartDrag but for any given entity, and a hit also makes that entity
     * the selection.
     */
    private boolean tryStartDragEntity(MotionEvent e, MotionEntity entity) {
        if ((this.canScale(entity) || this.canRotate(entity)) && entity.isOnHandle(new PointF(e.getX(), e.getY()))) {
            entity.setTransforming(true);
            this.selectedEntity = entity;
            this.invalidateView(false);
            return true;
        }
        return false;
    }

    /**
     * A tap inside an editable selected entity that has a tap action reports onEntityTapped and
     * then commitSelection; it returns true so onSingleTapUp skips the general tap handling.
     */
    private boolean tryTapSelectedEntity(MotionEvent e) {
        if (this.selectedEntity != null && this.selectedEntity.isEditable() && this.selectedEntity.hasTapAction()) {
            if (this.selectedEntity.containsPoint(new PointF(e.getX(), e.getY()))) {
                if (this.callback != null) {
                    this.callback.onEntityTapped(this.selectedEntity);
                }
                this.commitSelection(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the tracked selection with a notification, then also clears the selected flag on
     * every entity in the list, which covers entities marked selected while not tracked.
     */
    private void clearSelection() {
        if (this.selectedEntity != null) {
            this.selectEntity(null, true);
        }
        if (this.imageData != null) {
            for (MotionEntity entity : this.imageData.getEntities()) {
                entity.setSelected(false);
            }
        }

        this.invalidateView(false);
    }

    /**
     * Faces are drawn before the other entities, so entities are painted over faces where they
     * overlap.
     */
    private void drawEntities(Canvas canvas) {
        if (this.imageData == null) {
            return;
        }
        for (FaceEntity entity : this.imageData.getFaces()) {
            entity.draw(canvas, null);
        }
        for (MotionEntity entity : this.imageData.getEntities()) {
            entity.draw(canvas, null);
        }
    }

    /**
     * Runs the cleanup for the mode being left. Leaving STICKER or PENCIL also drops the
     * selection; leaving EDIT runs enterEditMode, which turns off editing, selection and handles
     * on every entity; EXIT falls to the default branch.
     */
    private void exitCurrentMode() {
        if (this.mode == null) {
            return;
        }
        switch (this.mode) {
            case FACE_DETECT:
                this.exitFaceDetectMode();
                break;
            case STICKER:
                this.exitStickerMode();
                this.clearSelection();
                break;
            case PENCIL:
                this.exitPencilMode();
                this.clearSelection();
                break;
            case EDIT:
                this.enterEditMode();
                break;
            case EXPORT:
                this.enterExportMode();
                break;
            default:
                break;
        }
        this.requestUpdate();
        this.invalidateView(false);
    }

    @Nullable
    private MotionEntity findEntityAt(float x, float y) {
        if (this.imageData == null) {
            return null;
        }
        // The bounds are fractions of the player rect, so the point is taken into them too.
        PointF point = new PointF((x - this.playerRect.left) / this.playerRect.width(),
                (y - this.playerRect.top) / this.playerRect.height());
        // Example: with a player rect at left 125 and 750 wide, a touch at x = 500 becomes (500 -
        // 125) / 750 = 0.5 before the hit test.
        for (FaceEntity entity : this.imageData.getFaces()) {
            if (GeometryUtils.isPointInside(point, entity.getBounds(), entity.getAngle()) && entity.isEditable()) {
                return entity;
            }
        }
        for (MotionEntity entity : this.imageData.getEntities()) {
            if (GeometryUtils.isPointInside(point, entity.getBounds(), entity.getAngle()) && entity.isEditable()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Turns off editing, selection and handles on every non-face entity; faces are left as they
     * are.
     */
    private void enterEditMode() {
        if (this.imageData == null) {
            return;
        }
        for (MotionEntity entity : this.imageData.getEntities()) {
            entity.setEditable(false);
            entity.setSelectable(false);
            entity.setShowHandles(false);
        }
    }

    private void enterExportMode() {
    }

    /**
     * Faces lose their highlight and are kept in the export only if they are active, so faces
     * toggled off while detecting are left out.
     */
    private void exitFaceDetectMode() {
        if (this.imageData == null) {
            return;
        }
        for (FaceEntity entity : this.imageData.getFaces()) {
            entity.setHighlighted(false);
            Log.d("handleExitFaceDetecting", "entity.isSelectedForExport() " + entity.isActive());
            entity.setIncludedInExport(entity.isActive());
        }
        this.requestUpdate();
    }

    private void exitPencilMode() {
        if (this.imageData == null) {
            return;
        }
        for (MotionEntity entity : this.imageData.getEntities()) {

        }

        this.requestUpdate();
    }

    private void exitStickerMode() {
        if (this.imageData == null) {
            return;
        }
        for (MotionEntity entity : this.imageData.getEntities()) {

        }

        this.requestUpdate();
    }

    /**
     * Runs when the finger lifts and before each tap. It syncs the selection only if it is
     * unlocked, marked modified and its bounds differ from the bounds it started with, then posts
     * a redraw flagged as modified.
     */
    private void finishTouch(MotionEvent e) {
        if (this.selectedEntity == null || !this.selectedEntity.isEditable()) {
            return;
        }

        if (!this.selectedEntity.isLocked()) {
            if (this.selectedEntity.isModified() && !this.selectedEntity.getStartBounds().sameBounds(this.selectedEntity.getBounds())) {
                this.syncEntity();
            }
        }
        this.invalidateView(true);
    }

    /**
     * Applies one move step to the selection. The guard asks for scale or rotate capability, not
     * isDraggable, so a move gesture resizes rather than translates.
     */
    private void moveSelectedBy(PointF delta) {
        if (this.selectedEntity == null || !this.selectedEntity.isEditable() || !this.canScale(this.selectedEntity) && !this.canRotate(this.selectedEntity)) {
            return;
        }
        float centerX = this.selectedEntity.getCenterX(null) + delta.x;
        float centerY = this.selectedEntity.getCenterY(null) + delta.y;
        boolean moved = false;
        // Free-resizable entities take the delta as a fraction of the player rect, with its sign
        // flipped on each axis unless that axis is flipped. Example: delta.x = 15 on a 750 px wide
        // rect gives 0.02, passed as -0.02 when not flipped.
        if (this.selectedEntity.isFreeResizable()) {
            float moveSizeX = delta.x / this.playerRect.width();
            float moveSizeY = delta.y / this.playerRect.height();
            moveSizeX = this.selectedEntity.isFlippedX() ? moveSizeX : moveSizeX * -1;
            moveSizeY = this.selectedEntity.isFlippedY() ? moveSizeY : moveSizeY * -1;
            this.selectedEntity.getBounds().resizeBy(moveSizeX, moveSizeY);
            moved = true;
        } else if (this.canScale(this.selectedEntity)) {
            // Each axis is extended on its own, and only while the shifted center stays between
            // -playerRect.left and the view width (height likewise), so one axis can move while
            // the other is held.
            if ((centerX >= -this.playerRect.left && centerX <= this.getWidth())) {
                this.selectedEntity.getBounds().extendBy(delta.x / this.playerRect.width(), 0);
                moved = true;
            }

            if (centerY >= -this.playerRect.top && centerY <= this.getHeight()) {
                this.selectedEntity.getBounds().extendBy(0, delta.y / this.playerRect.height());
                moved = true;
            }
        }
        if (moved) {
            this.invalidateView(true);
        }
    }

    private void initView(@NonNull Context context) {
        // A FrameLayout skips onDraw by default; this turns drawing on so onDraw can paint the
        // entities.
        setWillNotDraw(false);
        overlayPaint = new Paint();
        // An alpha of 38 out of 255 makes the overlay roughly 15% opaque; dispatchDraw uses it for
        // the selected entity.
        overlayPaint.setAlpha(38);
        overlayPaint.setAntiAlias(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        moveDetector = new MoveGestureDetector(context, new MoveListener());
        tapDetector = new GestureDetectorCompat(context, new TapListener());
        rotateDetector = new RotateGestureDetector(context, new RotateListener());
        // The listener is set after all four detectors exist, because it calls each of them.
        setOnTouchListener(this.touchListener);
        invalidateView(false);
    }

    /**
     * Each entity gets its own Paint, so changing one entity's paint does not touch the others.
     */
    private void setupEntityPaint(@NonNull MotionEntity entity) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2.0F);
        paint.setAntiAlias(true);
        entity.setPaint(paint);
        entity.attachContext(getContext());
    }

    /**
     * After the transform is reset the width is the minimum size and the height is scaled by the
     * player rect's width over its height, so the shape looks square on screen. Example: on a
     * 750x500 rect the height fraction is 1.5 times the width fraction.
     */
    private void fitEntity(@NonNull MotionEntity entity) {
        entity.resetTransform();
        entity.getBounds().setWidth(entity.getBounds().getMinSize());
        entity.getBounds().setHeight(entity.getBounds().getMinSize() * playerRect.width() / playerRect.height());
    }

    private void runPendingUpdate() {
        this.refreshEntities();
    }

    /**
     * Used when entering export, face detect, pencil and sticker modes; it hides handles and
     * blocks selection on faces and entities but does not change their editable flag.
     */
    private void resetEntityFlags() {
        if (this.imageData == null) {
            return;
        }
        for (MotionEntity entity : this.getImageData().getEntities()) {
            entity.setSelectable(false);
            entity.setShowHandles(false);
        }
        for (FaceEntity entity : this.getImageData().getFaces()) {
            entity.setSelectable(false);
            entity.setShowHandles(false);
        }
    }

    private void setState(Mode state) {
        this.mode = state;
    }

    private void applyFaceMode(FaceEntity entity) {
        // Faces are highlighted only in FACE_DETECT; setImageData and initFaceEntity use this to
        // match new faces to the current mode.
        entity.setHighlighted(this.mode == Mode.FACE_DETECT);
    }

    /**
     * playerRect is replaced by a new Rect on each recomputation, so this must run after every
     * replacement to give each entity the current rect and view size.
     */
    private void updateEntityBounds() {
        if (this.imageData == null) {
            return;
        }
        for (FaceEntity entity : this.imageData.getFaces()) {
            entity.setViewHeight(getHeight());
            entity.setViewWidth(getWidth());
            entity.setPlayerRect(this.playerRect);
        }
        for (MotionEntity entity : this.imageData.getEntities()) {
            entity.setViewHeight(getHeight());
            entity.setViewWidth(getWidth());
            entity.setPlayerRect(this.playerRect);
        }
        this.invalidate();
    }

    private void initFaceEntity(FaceEntity entity) {
        entity.setActive(true);
        entity.setIncludedInExport(true);
        this.applyFaceMode(entity);
    }

    private void initShapeEntity(ShapeEntity entity) {
        entity.setIncludedInExport(true);
        this.applyEditFlags(entity);
    }

    private void applyEditFlags(ShapeEntity entity) {
        // Shapes can be edited, selected and show handles only in EDIT; in every other mode all
        // three are off.
        entity.setEditable(this.mode == Mode.EDIT);
        entity.setSelectable(this.mode == Mode.EDIT);
        entity.setShowHandles(this.mode == Mode.EDIT);
    }

    private void handleTap(MotionEvent e) {
        this.finishTouch(e);
        // The touch point is stored relative to the player rect's top-left corner.
        this.touchOffset.set(((int) e.getX()) - this.playerRect.left, ((int) e.getY()) - this.playerRect.top);
        MotionEntity entity = this.findEntityAt(e.getX(), e.getY());
        // In FACE_DETECT a tap toggles a face's active state and hands the face to the callback.
        // Tapping anything else returns early, without a redraw.
        switch (this.mode) {
            case FACE_DETECT:
                if (entity instanceof FaceEntity) {
                    FaceEntity faceEntity = (FaceEntity) entity;
                    faceEntity.setActive(!faceEntity.isActive());
                    if (this.callback != null) {
                        this.callback.onEntitySelected(faceEntity);
                    }
                    this.requestUpdate();
                    break;
                }
                return;
            default:
                // Outside FACE_DETECT a tap on an entity selects it, and a tap on empty space
                // clears the selection with onSelectionCleared.
                if (entity != null) {
                    this.selectEntity(entity, true);
                } else {
                    this.deselectEntity(true);
                }
                break;
        }
        this.invalidateView(true);
    }

    /**
     * At most one redraw is posted until onDraw runs. A call that is skipped because one is
     * pending also skips onEntityChanged, and that callback fires only while entities are locked
     * and the change is flagged as modified.
     */
    private void invalidateView(boolean modified) {
        if (this.isRedrawPending()) {
            return;
        }
        this.redrawPending = true;
        if (this.entitiesLocked) {
            if (callback != null && modified) {
                callback.onEntityChanged();
            }
        }
        // postInvalidate is used instead of invalidate, so this also works when called off the UI
        // thread.
        this.postInvalidate();
    }

    /**
     * Acts on the current selection only; with nothing selected the call is ignored.
     */
    public void applyEntityOp(MaskEntity.ColorMode type) {
        if (this.selectedEntity == null) {
            return;
        }
        this.editActions.applyEntityOp(this.selectedEntity, type);
    }

    public void applyEntityOpWithValue(MaskEntity.ColorMode type, int value) {
        if (this.selectedEntity == null) {
            return;
        }
        this.editActions.applyEntityOpWithValue(this.selectedEntity, type, value);
    }

    public synchronized void syncEntity() {
        MotionEntity entity = this.selectedEntity;
    }

    /**
     * Only selections whose blur type is Gaussian or median blur accept a radius. With isFinish
     * the value is set on the entity directly; otherwise it is passed through editActions.
     */
    public void setBlurRadius(int value, boolean isFinish) {
        if (this.selectedEntity == null ||
                (this.selectedEntity.getBlurType().getValue() != MaskEntity.ColorMode.GAUSSIAN_BLUR.getValue() &&
                        this.selectedEntity.getBlurType().getValue() != MaskEntity.ColorMode.MEDIAN_BLUR.getValue())) {
            return;
        }
        if (isFinish) {
            this.selectedEntity.setBlurRadius(value);
            return;
        }
        this.editActions.applyBlurRadius(this.selectedEntity, value);
    }

    /**
     * Same split as setBlurRadius: a finishing call sets the value on the entity, and in-progress
     * values go through editActions.
     */
    public void setEntityParam(int param, boolean isFinish) {
        if (this.selectedEntity == null) {
            return;
        }
        if (isFinish) {
            this.selectedEntity.setParam(param);
            return;
        }
        this.editActions.applyEntityParam(this.selectedEntity, param);
    }

    public void setShapeType(MaskEntity.MaskShape type) {
        if (this.selectedEntity == null) {
            return;
        }
        this.editActions.applyShapeType(this.selectedEntity, type);
    }

    /**
     * Builds a face with the current player rect and view size and sets it active and included in
     * export. It is returned without being added to the image data.
     */
    public FaceEntity addFaceEntity(EntityBounds bounds, int layerIndex) {
        FaceEntity result = new FaceEntity(bounds, this.playerRect, this.getWidth(), this.getHeight(), layerIndex);
        this.initFaceEntity(result);
        this.setupEntityPaint(result);
        return result;
    }

    /**
     * Builds a rectangle or ellipse with edit flags set for the current mode, fits it to the
     * minimum size and selects it without notifying. It is returned without being added to the
     * image data.
     */
    public ShapeEntity addShapeEntity(EntityBounds bounds, int layerIndex, boolean isRectangle) {
        ShapeEntity result = new ShapeEntity(bounds, this.playerRect, this.getWidth(), this.getHeight(), layerIndex);
        result.setShapeType(isRectangle ? MaskEntity.MaskShape.RECTANGLE : MaskEntity.MaskShape.ELLIPSE);
        this.initShapeEntity(result);
        this.setupEntityPaint(result);
        this.fitEntity(result);
        this.selectEntity(result, false);
        return result;
    }

    /**
     * The notifyCleared flag controls only the onSelectionCleared callback; the selected flag is
     * cleared and a redraw is posted either way.
     */
    public void deselectEntity(boolean notifyCleared) {
        if (this.selectedEntity == null) {
            return;
        }
        this.selectedEntity.setSelected(false);
        if (notifyCleared) {
            if (this.callback != null) {
                this.callback.onSelectionCleared();
            }
        }
        this.selectedEntity = null;
        this.invalidateView(false);
    }

    public void onProgress(int param) {
    }

    /**
     * Keeps the selection and renumbers layer indices, then reports onSelectionCleared and posts a
     * refresh. The isSelected argument is not read.
     */
    public void commitSelection(boolean isSelected) {
        if (this.selectedEntity == null) {
            return;
        }
        this.renumberEntities();
        if (this.callback != null) {
            this.callback.onSelectionCleared();
        }
        this.requestUpdate();
    }

    /**
     * Unlocks only the non-face entities; faces keep whatever locked state they had.
     */
    public void unlockEntities() {
        if (!this.entitiesLocked) {
            return;
        }
        this.entitiesLocked = false;
        if (this.imageData != null) {
            for (MotionEntity entity : this.getImageData().getEntities()) {
                entity.setLocked(false);
            }
        }
    }

    /**
     * Drops references to the data, the selection and the touch offset; afterwards the methods
     * that check imageData return early.
     */
    public void releaseResources() {
        this.touchOffset = null;
        this.selectedEntity = null;
        this.imageData = null;
    }

    // Centers a rect with the media's aspect ratio inside the given area.
    public Rect computeFittedRect(int width, int height, int mediaWidth, int mediaHeight) {
        // A zero or negative area, before the view is laid out, gives an empty rect; layout
        // computes it again.
        if (width <= 0 || height <= 0) {
            return new Rect();
        }

        // Example: a 1000x500 area with 480x320 media gives aspect 1.5, newWidth 750 and newHeight
        // 666 clamped to 500, so the rect is (125, 0, 875, 500).
        double aspect = mediaWidth / (double) mediaHeight;
        int newWidth = (int) (height * aspect);
        int newHeight = (int) (width / aspect);
        if (newHeight >= height) {
            newHeight = height;
        }

        if (newWidth >= width) {
            newWidth = width;
        }
        int left = width / 2 - newWidth / 2;
        int top = height / 2 - newHeight / 2;

        return new Rect(left, top, left + newWidth, top + newHeight);
    }

    /**
     * The mode changes first, so the old mode's exit step runs before every entity is made
     * editable, selectable and shown with handles. Always returns false.
     */
    public boolean showEditControls() {
        this.changeMode(Mode.EDIT);
        if (this.imageData != null) {
            for (MotionEntity entity : this.imageData.getEntities()) {
                entity.setEditable(true);
                entity.setSelectable(true);
                entity.setShowHandles(true);
            }
        }
        return false;
    }

    /**
     * The new mode is set first, then handles and selection are turned off on every entity.
     */
    public void enterExport() {
        this.changeMode(Mode.EXPORT);

        this.resetEntityFlags();
        this.requestUpdate();
        this.invalidateView(false);
    }

    /**
     * Faces become highlighted and included in export again, which undoes the export choices made
     * when face detection was last left.
     */
    public void enterFaceDetectMode() {
        this.changeMode(Mode.FACE_DETECT);

        if (this.imageData != null) {
            for (FaceEntity entity : this.imageData.getFaces()) {
                entity.setHighlighted(true);
                entity.setIncludedInExport(true);
            }
        }

        this.resetEntityFlags();
    }

    public void enterPencilMode() {
        this.changeMode(Mode.PENCIL);

        this.resetEntityFlags();
    }

    /**
     * Locking and unlocking apply only to non-face entities; entities added later take the current
     * state from entitiesLocked.
     */
    public void lockEntities() {
        if (this.entitiesLocked) {
            return;
        }
        this.entitiesLocked = true;
        if (this.imageData != null) {
            for (MotionEntity entity : this.imageData.getEntities()) {
                entity.setLocked(true);
            }
        }
    }

    public void enterStickerMode() {
        this.changeMode(Mode.STICKER);

        this.resetEntityFlags();
    }

    /**
     * The selected entity is drawn again after the children, with the translucent overlay paint,
     * so it appears above the child views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.selectedEntity != null) {
            this.selectedEntity.draw(canvas, this.overlayPaint);
        }
    }

    public ImageItem getImageData() {
        return this.imageData;
    }

    public int getMediaHeight() {
        return this.mediaHeight;
    }

    public int getMediaWidth() {
        return this.mediaWidth;
    }

    /**
     * The next layer number is one past the image's last index, or 0 when no image is set.
     */
    public int getProperNumberForNewMask() {
        if (this.imageData == null) {
            return 0;
        }

        return this.imageData.getLastIndex() + 1;
    }

    public Rect getRectOfPlayer() {
        return this.playerRect;
    }

    @Keep
    public MotionEntity getSelectedEntity() {
        return this.selectedEntity;
    }

    public Mode getState() {
        return this.mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Entities are drawn before super.onDraw; redrawPending is cleared only here, so the next
        // invalidateView can post again.
        this.drawEntities(canvas);
        super.onDraw(canvas);
        this.redrawPending = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout recomputes playerRect from the actual view size, which can differ from the size
        // used during measure.
        super.onLayout(changed, left, top, right, bottom);
        this.playerRect = this.computeFittedRect(this.getWidth(), this.getHeight(), this.mediaWidth, this.mediaHeight);
        this.updateEntityBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Player.onViewMeasure is called on every measure pass, before the size is worked out.
        Player.onViewMeasure();
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;
        // With an unknown media size, normal FrameLayout measuring is used and the player rect is
        // not recomputed here.
        if (this.mediaWidth == 0 || this.mediaHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            if (heightSpecMode == MeasureSpec.EXACTLY) {
                // Example: height exactly 500 with 480x320 media gives a width of min(480 * 500 /
                // 320, limit) = min(750, limit).
                width = Math.min(this.mediaWidth * heightSpecSize / this.mediaHeight, widthSpecSize);
            } else {
                width = widthSpecSize;
            }
        } else if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
            width = this.mediaWidth;
        }

        if (heightSpecMode == MeasureSpec.AT_MOST) {
            if (widthSpecMode == MeasureSpec.EXACTLY) {
                height = Math.min(this.mediaHeight * widthSpecSize / this.mediaWidth, heightSpecSize);
            } else {
                height = heightSpecSize;
            }
        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
            height = this.mediaHeight;
        }

        // When both sides are AT_MOST, the side that would break the aspect ratio is shrunk.
        // Example: 1000x1000 limits with 480x320 media give hMax = 666, so height drops to 666.
        if (heightSpecMode == MeasureSpec.AT_MOST && widthSpecMode == MeasureSpec.AT_MOST) {
            int hMax = width * this.mediaHeight / this.mediaWidth;
            int wMax = height * this.mediaWidth / this.mediaHeight;
            if (hMax < height) {
                height = hMax;
            } else {
                width = wMax;
            }
        }

        width = Math.max(this.getSuggestedMinimumWidth(), width);
        height = Math.max(this.getSuggestedMinimumHeight(), height);
        // The computed width and height feed only the player rect; the measured size set below is
        // the spec sizes as given.
        this.playerRect = this.computeFittedRect(width, height, this.mediaWidth, this.mediaHeight);
        this.updateEntityBounds();
        this.setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    public boolean isRedrawPending() {
        return redrawPending;
    }

    /**
     * Appends the face to the non-face entity list, selects it with notification and records it in
     * editActions. Unlike addEntity, it keeps the given bounds.
     */
    public void addFace(@Nullable FaceEntity entity) {
        if (entity == null || this.imageData == null) {
            return;
        }

        this.setupEntityPaint(entity);

        entity.setLocked(this.entitiesLocked);
        this.imageData.getEntities().add(entity);
        this.selectEntity(entity, true);
        this.editActions.recordEntityAdded(entity);
    }

    /**
     * Layer indices start at 1, faces first and then entities. Example: two faces and three
     * entities get 1, 2 and 3, 4, 5.
     */
    public void renumberEntities() {
        if (this.imageData == null) {
            return;
        }
        int i = 0;
        for (FaceEntity entity : this.imageData.getFaces()) {
            entity.setLayerIndex(++i);
        }
        for (MotionEntity entity : this.imageData.getEntities()) {
            entity.setLayerIndex(++i);
        }
        this.postInvalidate();
    }

    /**
     * Loading new data clears the selection and makes each entity match the current mode: faces
     * get their highlight and shapes their edit flags.
     */
    public void setImageData(ImageItem imageData) {
        if (imageData == null) {
            // Do not perform any action if imageData is null.
            return;
        }
        this.selectedEntity = null;
        this.imageData = imageData;
        for (FaceEntity entity : this.imageData.getFaces()) {
            this.setupEntityPaint(entity);
            applyFaceMode(entity);
            entity.setSelected(false);
        }
        for (MotionEntity entity : this.imageData.getEntities()) {
            this.setupEntityPaint(entity);
            if (entity instanceof ShapeEntity) {
                applyEditFlags((ShapeEntity) entity);
            }
            entity.setSelected(false);
        }
        this.postInvalidate();
    }

    public void setMotionViewCallback(@Nullable MotionViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Fits the entity to the minimum size, applies the current lock state, appends it and selects
     * it with notification. The refresh is posted even when the entity is null.
     */
    public void addEntity(@Nullable MotionEntity entity) {
        if (entity != null) {
            this.setupEntityPaint(entity);
            this.fitEntity(entity);
            entity.setLocked(this.entitiesLocked);
            this.imageData.getEntities().add(entity);
            this.selectEntity(entity, true);
        }
        this.requestUpdate();
    }

    /**
     * Only the selection is cleared; neither entity is added to or removed from the image data.
     */
    public void onEntityReplaced(MotionEntity oldEntity, MotionEntity newEntity) {
        this.selectedEntity = null;
    }

    /**
     * Like addEntity, but it keeps the entity's bounds instead of fitting them and records the
     * addition in editActions; nothing happens without an entity and image data.
     */
    public void addEntityWithHistory(@Nullable MotionEntity entity) {
        if (entity == null || this.imageData == null) {
            return;
        }
        this.setupEntityPaint(entity);
        entity.setLocked(this.entitiesLocked);
        this.imageData.getEntities().add(entity);
        this.selectEntity(entity, true);
        this.editActions.recordEntityAdded(entity);
    }

    public void selectEntity(@Nullable MotionEntity entity, boolean notifySelected) {
        // In FACE_DETECT the previous selection is not deselected, so its selected flag stays on
        // while the new entity becomes the tracked one.
        if (this.selectedEntity != null && this.mode != Mode.FACE_DETECT) {
            this.deselectEntity(false);
        }
        if (entity != null) {
            entity.setSelected(true);
        }
        this.selectedEntity = entity;
        // The notifySelected argument only controls whether onEntitySelected is called. A null
        // entity is reported as well.
        if (notifySelected && this.callback != null) {
            this.callback.onEntitySelected(entity);
        }
        this.invalidateView(false);
    }

    public void setMediaSize(int mediaWidth, int mediaHeight, int videoDegree) {
        Rect newRect;
        // A rotation of 90 or 270 degrees swaps width and height, so the fitted rect and later
        // measuring use the media as it is displayed.
        if (videoDegree == 90 || videoDegree == 270) {
            this.mediaHeight = mediaWidth;
            this.mediaWidth = mediaHeight;
            newRect = this.computeFittedRect(this.getWidth(), this.getHeight(), mediaHeight, mediaWidth);
        } else {
            this.mediaHeight = mediaHeight;
            this.mediaWidth = mediaWidth;
            newRect = this.computeFittedRect(this.getWidth(), this.getHeight(), mediaWidth, mediaHeight);
        }
        this.playerRect = newRect;
        // The minimum scale on the longer axis is derived from the shorter one, keeping the
        // minimum size square on screen. Example: 480x320 media sets minScaleX to minScaleY * 480
        // / 320, which is 1.5 times minScaleY. A size not known yet (0) leaves them as they are, as
        // 0 / 0 would make them NaN for good.
        if (this.mediaWidth != 0 && this.mediaHeight != 0) {
            if (Math.min(this.mediaHeight, this.mediaWidth) == this.mediaHeight) {
                EntityBounds.setMinScaleX(EntityBounds.getMinScaleY() * this.mediaWidth / this.mediaHeight);
            } else {
                EntityBounds.setMinScaleY(EntityBounds.getMinScaleX() * this.mediaHeight / this.mediaWidth);
            }
        }
        this.layoutDirty = true;
        // The player rect was replaced above, so entities must receive the new one before the next
        // draw.
        this.updateEntityBounds();
    }

    /**
     * Returns the image's last index as the count, or 0 when no image is set.
     */
    public int getEntityCount() {
        if (this.imageData == null) {
            return 0;
        }
        return this.imageData.getLastIndex();
    }

    /**
     * Posts a redraw flagged as modified, which also reports onEntityChanged while entities are
     * locked. It returns null whether or not image data is set.
     */
    public List<MotionEntity> refreshEntities() {
        if (this.imageData == null) {
            return null;
        }
        for (MotionEntity entity : this.imageData.getFaces()) {
        }
        this.invalidateView(true);
        return null;
    }

    /**
     * The codes are not consecutive; changeMode compares codes, so two modes count as equal only
     * when their codes match.
     */
    public enum Mode {
        FACE_DETECT(0), PENCIL(1), STICKER(2), EDIT(4), EXPORT(6), EXIT(7);

        private final int code;

        Mode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (MotionViewImage.this.selectedEntity != null && MotionViewImage.this.selectedEntity.isEditable()) {
                // The factor is the change since the last event, so 1.0 means no change. Example:
                // 1.1 is passed as 0.1, together with the player rect's aspect ratio, 1.5 for a
                // 750x500 rect.
                float scaleFactor = detector.getScaleFactor();
                if (MotionViewImage.this.canScale(MotionViewImage.this.selectedEntity)) {
                    MotionViewImage.this.selectedEntity.getBounds().scaleBy(scaleFactor - 1.0F, (double) MotionViewImage.this.playerRect.width() / MotionViewImage.this.playerRect.height());
                    MotionViewImage.this.invalidateView(true);
                }
            }
            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        private MoveListener() {
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // The focus delta is the movement since the previous move event, so moveSelectedBy
            // gets small increments rather than a running total.
            moveSelectedBy(detector.getFocusDelta());
            return true;
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        private TapListener() {
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // In FACE_DETECT a handle hit on any active face starts a transform. Each hit replaces
            // the selection, so the last matching face in the list wins; with no hit the tap is
            // handled at once on down.
            if (MotionViewImage.this.mode == Mode.FACE_DETECT) {
                boolean handled = false;
                if (MotionViewImage.this.imageData != null) {
                    for (FaceEntity entity : MotionViewImage.this.imageData.getFaces()) {
                        if (entity.isActive() && MotionViewImage.this.tryStartDragEntity(event, entity)) {
                            handled = true;
                        }
                    }
                }
                if (!handled) {
                    MotionViewImage.this.handleTap(event);
                }
            } else if (!MotionViewImage.this.tryStartDrag(event)) {
                MotionViewImage.this.tryStartSelectedDrag(event);
            }
            return super.onDown(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Double taps are consumed and do nothing.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // FACE_DETECT is skipped here because onDown already handled the tap, and handling it
            // again would toggle the face back.
            if (!MotionViewImage.this.tryTapSelectedEntity(event) && MotionViewImage.this.mode != Mode.FACE_DETECT) {
                MotionViewImage.this.handleTap(event);
            }
            return true;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        private RotateListener() {
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // Rotation gestures are consumed without changing any entity.
            return true;
        }
    }

    /**
     * Reports taps, selection changes, cleared selections and modified redraws to the host; every
     * call site checks that a callback is set.
     */
    public interface MotionViewCallback {
        void onEntityTapped(MotionEntity entity);

        void onEntitySelected(@Nullable MotionEntity entity);

        void onSelectionCleared();

        void onEntityChanged();
    }
}
