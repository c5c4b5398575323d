/*
 * A mutable rectangle with a fractional offset and size, plus growth limits. scaleBy and resizeBy
 * change the size and shift the offset back by half the change, which keeps the centre fixed. Both
 * refuse a change that would leave a size below the minimum scale or above MAX_SCALE. The minimum
 * scales are static, so setting them changes the limits for every instance at once.
 */
package team.uptech.motionviews.viewmodel;

/**
 * Holds the offsets x and y and the sizes width and height, all as fractions of the source.
 */
public class EntityBounds {

    /**
     * These limits are static and settable and are shared by all instances. Each defaults to 0.01.
     */
    private static float minScaleY = 0.01f;
    private static float minScaleX = 0.01f;

    protected float width;
    private float height;
    private float x;
    private float y;

    /**
     * A default-constructed instance has all four values at zero, which is below the minimum scale
     * on both axes.
     */
    public EntityBounds() {
        reset();
    }

    /**
     * Parameter order is x, y, width, height; copy relies on this order.
     */
    public EntityBounds(float x, float y, float width, float height) {
        this.height = height;
        this.width = width;
        this.x = x;
        this.y = y;
    }

    public EntityBounds(EntityBounds original) {
        this.width = original.width;
        this.height = original.height;
        this.x = original.x;
        this.y = original.y;
    }

    /**
     * The upper limit of 1.5 applies to width and height alike.
     */
    private float getMaxScale() { return Limits.MAX_SCALE; }

    public static float getMinScaleY() { return minScaleY; }
    public static float getMinScaleX() { return minScaleX; }

    private void reset() {
        width = 0.0f;
        height = 0.0f;
        x = 0.0f;
        y = 0.0f;
    }

    public static void setMinScaleY(float scaleY) { minScaleY = scaleY; }
    public static void setMinScaleX(float scaleX) { minScaleX = scaleX; }

    public void copyFrom(EntityBounds b) {
        setWidth(b.getWidth());
        setHeight(b.getHeight());
        setX(b.getX());
        setY(b.getY());
    }

    public EntityBounds copy() {
        return new EntityBounds(getX(), getY(), getWidth(), getHeight());
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * This reports MIN_SIZE, but the size checks in this class use the minimum scales instead.
     */
    public float getMinSize() { return Limits.MIN_SIZE; }

    /**
     * The comparison uses exact float equality, so bounds that differ only by rounding count as
     * different.
     */
    public boolean sameBounds(EntityBounds bounds) {
        return getHeight() == bounds.getHeight() && getX() == bounds.getX() && getY() == bounds.getY()
                && getWidth() == bounds.getWidth();
    }

    /**
     * Grows both sizes together, height by ratio times the growth, and shifts the offsets back by
     * half so the box stays centred. Example: width 0.5, growth 0.2, ratio 1 gives size 0.7 and
     * offsets reduced by 0.1.
     */
    public void scaleBy(float growth, double ratio) {
        float newWidth = width + growth;
        float newHeight = height + (float) ratio * growth;

        // Both sizes must pass, or neither changes, and the larger of the two minimum scales is
        // applied to both axes. Example: width 1.4 with growth 0.2 gives 1.6, which is above 1.5,
        // so nothing changes.
        if (Math.min(newWidth, newHeight) >= Math.max(getMinScaleY(), getMinScaleX())
                && Math.max(newWidth, newHeight) <= getMaxScale()) {
            width = newWidth;
            height = newHeight;
            // Example: width 0.5 with growth 0.2 and ratio 2 gives a width of 0.7 and a height
            // growth of 0.4, so x drops by 0.1 and y by 0.2.
            extendBy(-growth / 2.0f, -((float) ratio * growth) / 2.0f);
        }
    }

    /**
     * Each axis is checked and applied on its own, so one axis can change while the other is
     * refused. Example: width 0.5 plus 0.1 becomes 0.6 and x drops by 0.05.
     */
    public void resizeBy(float width, float height) {
        float newWidth = this.width + width;
        float newHeight = this.height + height;

        if (newWidth >= getMinScaleX() && newWidth <= getMaxScale()) {
            this.width += width;
            extendBy(-width / 2.0f, 0.0f);
        }

        if (newHeight >= getMinScaleY() && newHeight <= getMaxScale()) {
            this.height += height;
            extendBy(0.0f, -height / 2.0f);
        }
    }

    /**
     * Only the offsets move here, with no limit check, so an offset may go negative or past 1.
     */
    public void extendBy(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    interface Limits {

        float MAX_SCALE = 1.5f;
        float MIN_SIZE = 0.4f;
    }
}
