/*
 * An abstract rectangular mosaic region drawn over a widget, with a time-keyed set of keyframe
 * states and undoable edits to that time range. Position and size live in MotionState objects as
 * fractions of widgetBounds; drawHandleRect turns rootState into the pixel rectangle boundsRect,
 * which the grid, border and label then draw from. The cache maps keyframe times to states, and
 * minTime and maxTime bound it. The two seek methods and createTimeShiftCommand change the range
 * or current state and return command objects that hold copies of the prior data. Subclasses
 * supply the fill and overlay drawing through the abstract hooks that draw calls in a fixed order.
 */
package team.uptech.motionviews.widget.mosaic;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import raltalio.player.TimeSnapper;
import team.uptech.motionviews.history.command.BackSeekCommand;
import team.uptech.motionviews.history.command.ForwardSeekCommand;
import team.uptech.motionviews.history.command.SeekCommand;
import team.uptech.motionviews.history.command.TimeShiftCommand;
import team.uptech.motionviews.state.MotionState;
import team.uptech.motionviews.dRplague1.KeyframeUtils;

public abstract class BaseMosaic {

    /**
     * Starts as AVERAGE_COLOR; draw skips the grid when this is CUSTOM_COLOR or BLUR.
     */
    private ColorMode mColorMode = ColorMode.AVERAGE_COLOR;

    /**
     * Each constant carries the integer 1 to 5 that setColorModeIndex maps back to it and that
     * draw compares against.
     */
    public enum ColorMode {
        AVERAGE_COLOR(1),
        RANDOM_COLOR(2),
        BLACK_WHITE(3),
        CUSTOM_COLOR(4),
        BLUR(5);

        final int value;

        ColorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Called after a seek changes minTime or maxTime, except when the mosaic is a BlurMosaic.
     */
    public interface BarListener {
        void needToUpdateBar(BaseMosaic mosaic);
    }

    protected BarListener mBarListener = null;

    protected boolean selected = false;

    /**
     * -1 means no keyframe range yet; hasKeyframes treats maxTime of -1 as having no keyframes.
     */
    protected long minTime = -1;
    protected long maxTime = -1;

    public MotionState rootState;

    /**
     * Alternating 20-pixel dashes and gaps, applied to the border only when dashed is true.
     */
    private DashPathEffect dashEffect =
            new DashPathEffect(new float[]{20.0f, 20.0f}, 0.0f);

    /** states keyed by keyframe time */
    protected ConcurrentHashMap<Long, MotionState> cache =
            new ConcurrentHashMap<>(1800, 0.9f);

    protected Rect widgetBounds;
    /**
     * Pixel rectangle of the mosaic, recomputed by each drawHandleRect call and read afterwards by
     * drawGrid, drawBorder and drawLabel in the same draw pass.
     */
    private final Rect boundsRect = new Rect();
    private final Rect handleRect = new Rect();

    protected Paint paint = new Paint();
    private boolean locked = false;
    private final Rect textBounds = new Rect();

    private boolean dashed = false;
    private int defaultLines = 4;
    /**
     * -1 means use defaultLines; getEffectiveLines and drawGrid apply the same fallback.
     */
    private int linesOverride = -1;

    private int defaultGridCount = 26;
    /**
     * -1 means use defaultGridCount, as getGridCount returns.
     */
    private int gridCount = -1;

    protected boolean gridVisible;

    int label;
    private int styleIndexSetting = -1;

    private boolean hasSelection = false;
    /**
     * When hasSelection is set, selectState points this at the cached state object itself, so
     * later changes to current also reach that cache entry.
     */
    protected MotionState current = new MotionState();

    private float rotation = 0;
    private float rotationOffset = 0;
    private float scale = 1f;
    private float scaleLimit = 1f;

    protected int layer;
    protected int layerIndex;

    /**
     * The MotionState passed in is copied into rootState, so later changes to the caller's object
     * do not move the mosaic.
     */
    public BaseMosaic(MotionState motionState, Rect bounds, int layer, int index, int sequentialLabel){

        // A PixelMosaic gets no rootState here; draw returns before any rootState access for that
        // subclass.
        if (!(this instanceof PixelMosaic)) rootState = new MotionState(motionState);

        widgetBounds = bounds;

        this.layer = layer;
        layerIndex = index;
        label = sequentialLabel;
    }

    public ConcurrentHashMap<Long, MotionState> getCache() { return cache; }

    /**
     * Uses pixel sizes without the widget's left and top offset, matching getCenterPoint, which
     * also measures from the widget origin; null makes setCenter move rootState.
     */
    public void centerOnBounds() { 
    PointF center = 
    new PointF(widgetBounds.width() * 0.5f, widgetBounds.height() * 0.5f);
      setCenter(center, null);}

    protected abstract void prepareDraw(); 
    protected abstract void drawFill(); 
    protected abstract void drawOverlay(); 

    /**
     * Opaque tint for a locked mosaic, whereas applyDefaultColor uses a partly transparent alpha
     * of 0x66 for the grid.
     */
    protected void applyLockedColor() { 
    paint.setColor(0xFFEDF4ED); }

    protected void applyDefaultColor () {
    paint.setColor(0x66EDF5ED);}

    public void setGridCount(int gridCount) { this.gridCount = gridCount; }

    public void setLabel(int label) { this.label = label; }

    public void onItemSet(MotionState motionState) {}

    /**
     * Only selected, non-pixel mosaics are drawn, and selectState clears selected outside the
     * keyframe range.
     */
    public final void draw (Canvas canvas, Paint parentPaint) {
        if (this instanceof PixelMosaic) return;
        if (!isSelected()) return;
        prepareDraw();
        // Must run before the grid, border and label because it fills boundsRect, which they read.
        drawHandleRect(canvas);

        // The grid is skipped for locked mosaics and for the custom-colour and blur modes.
        if (!locked && gridVisible && mColorMode.getValue() !=
                ColorMode.CUSTOM_COLOR.getValue() && mColorMode.getValue() !=
                ColorMode.BLUR.getValue()) {
            applyDefaultColor();
            drawGrid(canvas);
        }

        // A locked mosaic with a visible grid takes the locked colour instead of the subclass
        // fill.
        if (locked && gridVisible) applyLockedColor();
        else drawFill();

        drawBorder(canvas);

        // Locked mosaics stop after the border, so no overlay or label is drawn.
        if (locked) return;
        drawOverlay();
        drawLabel(canvas);
    }

    /**
     * Converts rootState fractions to pixels. For example, with bounds left 10, width 400, x 0.25
     * and width fraction 0.5, right is 10 + 300 = 310 and left becomes 10 + 100 = 110.
     */
    private void drawHandleRect(Canvas canvas) {
        int left = widgetBounds.left;
        int top = widgetBounds.top;

        float normalizedWidth = rootState.getWidth();
        float normalizedHeight = rootState.getHeight();

        int posX = (int)(rootState.getX() * widgetBounds.width());
        int posY = (int)(rootState.getY() * widgetBounds.height());

        int right = left + (int)((rootState.getX() + normalizedWidth) *
                widgetBounds.width());
        int bottom = top + (int)((rootState.getY() +
                normalizedHeight) * widgetBounds.height());

        left += posX;
        top += posY;

        boundsRect.set(left, top, right, bottom);

        // boundsRect is set even when nothing is drawn, so the border and label still get a
        // rectangle when clipToBounds returns false or the mosaic is locked.
        if (!KeyframeUtils.clipToBounds(boundsRect, handleRect, widgetBounds) || locked) return;

        canvas.drawRect(handleRect, paint);
    }

    /**
     * Draws the four edges as separate lines, with a stroke width of 4, over the rectangle from
     * drawHandleRect.
     */
    private void drawBorder(Canvas canvas) {
        if (dashed) paint.setColor(0xFFFFFFFA);

        float borderLeft = boundsRect.left;
        float borderTop = boundsRect.top;
        float borderRight = boundsRect.right;
        float borderBottom = boundsRect.bottom;

        paint.setStrokeWidth(4f);
        // The path effect is cleared when not dashed, because the same paint object is reused
        // across draws.
        paint.setPathEffect(dashed ? dashEffect : null);

        canvas.drawLine(borderLeft, borderTop, borderRight, borderTop, paint);
        canvas.drawLine(borderRight, borderTop, borderRight, borderBottom, paint);
        canvas.drawLine(borderRight, borderBottom, borderLeft, borderBottom, paint);
        canvas.drawLine(borderLeft, borderBottom, borderLeft, borderTop, paint);
    }


    /**
     * Step is the longer side divided by the line count, so cells stay square. Width 200, height
     * 100 and 4 lines give a step of 50, vertical lines at 50, 100 and 150, and one horizontal
     * line at 50.
     */
    private void drawGrid(Canvas canvas) {
        float left = boundsRect.left;
        float top = boundsRect.top;
        float right = boundsRect.right;
        float bottom = boundsRect.bottom;
        
        float widthValue = boundsRect.width();
        float heightValue = boundsRect.height();

        float maxDimension = Math.max(widthValue, heightValue);
        int lineCount = (linesOverride == -1) ? defaultLines : linesOverride;
        float step = maxDimension / lineCount;

        paint.setStrokeWidth(1.0f);

        int index = 1;
        while (true) {
            float offset = step * index;
            // The strict comparison keeps a line from being drawn on the right edge, where the
            // border already goes.
            if (!(offset < widthValue)) break;

            float startX = left + offset;
            float endX = startX;
            float startY = top;
            float endY = bottom;

            canvas.drawLine(startX, startY, endX, endY, paint);
            index++;
        }

        index = 1;
        while (true) {
            float offset = step * index;
            if (!(offset < heightValue)) break;

            float startX = left;
            float endX = right;
            float startY = top + offset;
            float endY = startY;

            canvas.drawLine(startX, startY, endX, endY, paint);
            index++;
        }
    }


    /**
     * Returns the value getGridCount will now report.
     */
    public int resetGridCount() {
        gridCount = -1;
        return defaultGridCount;
    }

    public int getGridCount() { return gridCount == -1 ?
            defaultGridCount : gridCount; }

    public int resetLinesOverride() {
        linesOverride = -1;
        return defaultLines;
    }

    public float getScaleLimit() { return scaleLimit; }
    public float getScale() { return scale; }
    public float getRotation() { return rotation; }

    public float getRotationOffset() {
        return rotationOffset;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    /**
     * A null motion falls back to rootState. The result is the pixel centre relative to the widget
     * origin: x 0.25, width fraction 0.5 and widget width 400 give 100 + 100 = 200.
     */
    public PointF getCenterPoint( MotionState motion) {
        if (motion == null) motion = rootState;
        float relativeX = motion.getX();
        float relativeY = motion.getY();
        float relativeWidth = motion.getWidth();
        float relativeHeight = motion.getHeight();
        float positionX = relativeX * widgetBounds.width();
        float positionY = relativeY * widgetBounds.height();
        float centerX = positionX + relativeWidth * widgetBounds.width()*0.5f;
        float centerY = positionY + relativeHeight * widgetBounds.height() * 0.5f;
        return new PointF(centerX, centerY);
    }


    /**
     * Same computation as the x part of getCenterPoint, without allocating a PointF.
     */
    public float getCenterX(MotionState motion) {
        float base = motion == null ? rootState.getX()
                : motion.getX();
        return base * widgetBounds.width() + (motion != null ? motion.getWidth()
                : rootState.getWidth()) * widgetBounds.width() * 0.5f;
    }

    public float getCenterY(MotionState motion) {
        float base = motion == null ? rootState.getY()
                : motion.getY();
        return base * widgetBounds.height() + (motion != null ? motion.getHeight()
                : rootState.getHeight()) * widgetBounds.height() * 0.5f;
    }

    protected MotionState getState(long time) { return cache.get(time); }

    /**
     * Clamps newTime into minTime to maxTime. Both states are copied before current is
     * overwritten, so the command keeps the value current had before the shift.
     */
    public TimeShiftCommand createTimeShiftCommand(MotionState state, long newTime) {
        if (newTime < minTime) newTime = minTime;
        if (newTime > maxTime) newTime = maxTime;
        TimeShiftCommand command = new TimeShiftCommand(this, newTime,
                new MotionState(state), new MotionState(current));

        current.set(state);
        return command;

    }

    /**
     * True only when the cache has entries and maxTime has been set.
     */
    public boolean hasKeyframes() { return !cache.isEmpty() && maxTime != -1; }

    // сдвигает начальный кадр к ближайшей метке времени
    public SeekCommand createSeekAndTrim(long time, long[] timestamps) {
        // Every later comparison uses the snapped time, not the raw requested time.
        long snapped = TimeSnapper.snap(timestamps, time);
        // A snapped time at or past the end would leave no range, and one equal to the start
        // changes nothing, so no command is returned.
        if (snapped >= maxTime || snapped == minTime) return null;
        SeekCommand command = null;
        // Moving the start later: with keys 1000 to 5000 and a snapped time of 2000, keys below
        // 2000 are removed and minTime becomes 2000.
        if (snapped > minTime) {
            //делаем копию кеша для отмены действия
            ConcurrentHashMap<Long, MotionState> map =
                    KeyframeUtils.copyBefore(cache, snapped);
            // Despite its name, trimAfter removes keys below snapped and then sets minTime to
            // snapped.
            trimAfter(snapped, false);
            //не обновляем бар для BlurMosaic
            if (mBarListener != null && !(this instanceof BlurMosaic)) {
                mBarListener.needToUpdateBar(this);
            }
            command = new BackSeekCommand(this, map);

        } else if (snapped < minTime) {
            // Moving the start earlier copies the first keyframe's state to the new start;
            // requireNonNull throws if no entry exists at minTime.
            MotionState state = new
                    MotionState(Objects.requireNonNull(cache.get(minTime)));
            cache.put(snapped, state);
            KeyframeUtils.fillKeyframes(timestamps, cache, snapped, maxTime);
            ConcurrentHashMap<Long, MotionState> map =
                    KeyframeUtils.copyBefore(cache, minTime);
            // minTime is updated only after the copy is taken with the old minTime as its
            // boundary.
            minTime = snapped;

            //не обновляем бар для BlurMosaic
            if (mBarListener != null && !(this instanceof BlurMosaic)) {
                mBarListener.needToUpdateBar(this);
            }
            command = new ForwardSeekCommand(this, map);

        }
        return command;
    }

    public void setStyleIndexSetting(int selectedStyleIndex) {
        this.styleIndexSetting = selectedStyleIndex;
    }

    //активная и отображаемая моазаика в этот момент
    public void selectState(long mosaicID, long selectedTime) {

        // Outside the range the mosaic is marked unselected, which hides it in draw.
        if (selectedTime >= minTime && selectedTime <= maxTime) {
            selected = true;
            MotionState foundState = getState(selectedTime);
            // If there is no entry at exactly this time, selected stays true but neither current
            // nor rootState changes.
            if (foundState == null) return;

            //если моазаика имеет выделение
            if (hasSelectionFlag()) current = foundState;
            rootState.set(foundState);

        } else selected = false;
    }

    /**
     * Removes keys later than keyframeId, and keyframeId itself when cachedAll is true; maxTime
     * becomes keyframeId in either case.
     */
    public void truncateAfter(long keyframeId, boolean cachedAll) {
    // Removing entries while iterating keySet is allowed here because ConcurrentHashMap iterators
    // are weakly consistent and do not throw ConcurrentModificationException.
    for (Long key : cache.keySet()) {
        if (key > keyframeId || (key == keyframeId && cachedAll)) {
            cache.remove(key);
        }
    }
    maxTime = keyframeId;
    }

    /**
     * Text size comes from the smaller side of the mosaic in pixels.
     */
    protected void drawLabel(Canvas canvas) {

        float h = rootState.getHeight() * widgetBounds.height();
        float w = rootState.getWidth() * widgetBounds.width();

        float sizeText = Math.min(h, w);

        // Labels of three or more digits get the size divided by the digit count. For 1234, 1234 /
        // 100 is 12, and one more division leaves a nonzero 1, so digits is 4.
        if (label >= 100) {
            int digits = 3;

            int powerOfTen = label / 100;

            while ((powerOfTen /= 10) != 0) {
                digits++;
            }

            paint.setTextSize(sizeText / digits);

        } else paint.setTextSize(sizeText * 3 / 4);

        String text = String.valueOf(label);

        paint.getTextBounds(text, 0, text.length(), textBounds);

        // Shifting by 0.6 of the text width rather than half places the text slightly left of
        // centre.
        float x = boundsRect.left + boundsRect.width() * 0.5f - textBounds.width() * 0.6f;

        // Adding half the text height to the centre puts the baseline so the digits sit roughly
        // centred vertically.
        float y = boundsRect.top + boundsRect.height() * 0.5f + textBounds.height() * 0.5f;

        canvas.drawText(String.valueOf(label), x, y, paint);
    }



    public long getMaxTime() { return maxTime; }

    public void setPaint(Paint paint) { this.paint = paint; }

    public Rect getBounds() { return widgetBounds; }

    public void setBounds(Rect bounds) { this.widgetBounds = bounds; }

    /**
     * Converts the pixel offset between the target and the current centre back into fractions of
     * the widget size before translating the state.
     */
    public void setCenter(PointF center,  MotionState motion) {
        if (motion == null) motion = rootState;
        PointF pivot = getCenterPoint( motion);
        float deltaX = center.x - pivot.x;
        float deltaY = center.y - pivot.y;
        motion.translate((deltaX * 1.0f) / widgetBounds.width(), (deltaY * 1.0f) / widgetBounds.height());
    }

    /**
     * The old map is emptied before the new one replaces it, and then minTime and maxTime are
     * recomputed from the new keys.
     */
    public void setCache(ConcurrentHashMap<Long,
            MotionState> cache, long[] timestamps) {
        if(!this.cache.isEmpty()) this.cache.clear();
        this.cache = cache;
        updateMinTime();
        updateMaxTime();
        if (timestamps != null)
            KeyframeUtils.fillKeyframes(timestamps, cache, minTime, maxTime);
    }

    public void setBarListener(BarListener listener) { this.mBarListener = listener; }

    public void setColorMode(ColorMode mode) { this.mColorMode = mode; }

    public void setLocked(boolean locked) { this.locked = locked; }

    public boolean isLocked() { return locked; }

    /**
     * The first key seeds the maximum. An empty cache leaves maxTime unchanged.
     */
    public void updateMaxTime() {
        boolean first = true;
        for (Long ts : cache.keySet()) {
            if (first) {
                maxTime = ts;
                first = false;
            }
            if(maxTime < ts) maxTime = ts;
        }

    }

    public int getLabel() { return label;}

    public void setLayerIndex(int index) { 
    layerIndex = index; }

    public void setHasSelection(boolean selection) {
        hasSelection = selection;
    }

    public void setMaxTime(long time) { maxTime = time; }

    public MotionState getCurrent() { return current; }

    public void setLayer(int layer) { 
    this.layer = layer; }

    public MotionState getRoot() { return rootState; }

    public void setDefaultGridCount (int count) {
        defaultGridCount = count;
        gridCount = -1;
    }

    public void setDefaultLineCount (int lines) {
        defaultLines = lines;
        linesOverride = -1;
    }

    public void setLinesOverride (int overrideCount) { 
    linesOverride = overrideCount; }

    public boolean isDashed() { return dashed; }

    public void setDashed(boolean dashed) { this.dashed = dashed; }

    public int getStyleIndexSetting() {
        return styleIndexSetting;
    }

    /** пересоздание кэша и для forward и для backward */
    public SeekCommand createSeekCommand(long time, long[] timestamps) {
        // Ending-frame counterpart of createSeekAndTrim: it moves maxTime instead of minTime.
        long snapped = TimeSnapper.snap(timestamps, time);
        // A snapped time at or before the start would leave no range, so no command is returned; a
        // time equal to maxTime also falls through both branches to null.
        if (snapped == minTime || snapped <= minTime) return null;

        SeekCommand command = null;
        // Moving the end earlier keeps a copy of the later part for undo, then removes keys after
        // snapped.
        if (snapped < maxTime) {
            //копия кэша для возможной отмены undo
            ConcurrentHashMap<Long, MotionState> map = KeyframeUtils.copyAfter(cache, snapped);
            //убираем лишние состояния из кэша
            truncateAfter(snapped, false);
            //не обновляем бар для BlurMosaic
            if (mBarListener != null && !(this instanceof BlurMosaic)) {
                mBarListener.needToUpdateBar(this);
            }
            command = new BackSeekCommand(this, map);

        } else if (snapped > maxTime) {
            // Moving the end later copies the last keyframe's state to the new end; requireNonNull
            // throws if maxTime has no entry.
            MotionState state = new MotionState(Objects.requireNonNull(cache.get(maxTime)));
            cache.put(snapped, state);
            KeyframeUtils.fillKeyframes(timestamps, cache, minTime, snapped);
            ConcurrentHashMap<Long, MotionState> map = KeyframeUtils.copyAfter(cache, maxTime);
            // maxTime is updated only after the copy is taken with the old maxTime as its
            // boundary.
            maxTime = snapped;

            //не обновляем бар для BlurMosaic
            if (mBarListener != null && !(this instanceof BlurMosaic)) {
                mBarListener.needToUpdateBar(this);
            }
            command = new ForwardSeekCommand(this, map);
        }
        return command;
    }

    public int getLayer() { return layer; }

    public void setMinTime (long time) { minTime = time; }

    /**
     * The first key seeds the minimum. An empty cache leaves minTime unchanged.
     */
    public void updateMinTime() {
        boolean first = true;
        for (Long ts : cache.keySet()) {
            if (first) {
                minTime = ts;
                first = false;
            }
            if(minTime > ts) minTime = ts;
        }

    }

    /**
     * Removes keys earlier than keyframeId, plus keyframeId itself when cachedAll is true, then
     * makes keyframeId the new minTime.
     */
    public void trimAfter(long keyframeId, boolean cachedAll) {
        for (Long key : cache.keySet()) {
            if (key < keyframeId || (key == keyframeId && cachedAll)) {
                cache.remove(key);
            }
        }
        minTime = keyframeId;
    }

    public void setSelected(boolean selected) { this.selected = selected; }

    /**
     * Showing or hiding the grid also drops any line-count override and turns off the dashed
     * border.
     */
    public void setGridVisible(boolean visible) {
        this.gridVisible = visible;
        setLinesOverride(-1);
        dashed = false;

    }

    public boolean isSelected() { return selected; }

    public boolean isGridVisible() { return gridVisible; }

    public long getMinTime() { return minTime; }

    /**
     * Same fallback drawGrid uses, so it reports the number that drives the grid step.
     */
    public int getEffectiveLines() {
        return linesOverride != -1 ? linesOverride : defaultLines;
    }

    public boolean hasSelectionFlag() {
        return hasSelection;
    }

    public ColorMode getColorMode() { return mColorMode; }

    /**
     * Indices 1 to 5 match ColorMode.getValue; any other index leaves the current mode unchanged.
     */
    public void setColorModeIndex(int colorIndex) {
        switch (colorIndex) {
            case 1:
                mColorMode = ColorMode.AVERAGE_COLOR;
                break;
            case 2:
                mColorMode = ColorMode.RANDOM_COLOR;
                break;
            case 3:
                mColorMode = ColorMode.BLACK_WHITE;
                break;
            case 4:
                mColorMode = ColorMode.CUSTOM_COLOR;
                break;
            case 5:
                mColorMode = ColorMode.BLUR;
                break;
        }
    }

}
