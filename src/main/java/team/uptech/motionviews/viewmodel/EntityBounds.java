package team.uptech.motionviews.viewmodel;

/**
 * Holds left and top as sizes and right and bottom as offsets, all as fractions of the source.
 */
public class EntityBounds {

    /**
     * Shared by all instances, so setMinScaleX and setMinScaleY change the limit everywhere.
     */
    private static float minScaleY = 0.01f;
    private static float minScaleX = 0.01f;

    protected float left;
    private float top;
    private float right;
    private float bottom;

    public EntityBounds() {
        reset();
    }

    /**
     * Parameter order is right, bottom, left, top; copy relies on this order.
     */
    public EntityBounds(float right, float bottom, float left, float top) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    public EntityBounds(EntityBounds original) {
        this.left = original.left;
        this.top = original.top;
        this.right = original.right;
        this.bottom = original.bottom;
    }

    private float getMaxScale() { return Limits.MAX_SCALE; }

    public static float getMinScaleY() { return minScaleY; }
    public static float getMinScaleX() { return minScaleX; }

    private void reset() {
        left = 0.0f;
        top = 0.0f;
        right = 0.0f;
        bottom = 0.0f;
    }

    public static void setMinScaleY(float scaleY) { minScaleY = scaleY; }
    public static void setMinScaleX(float scaleX) { minScaleX = scaleX; }

    public void copyFrom(EntityBounds b) {
        setLeft(b.getLeft());
        setTop(b.getTop());
        setRight(b.getRight());
        setBottom(b.getBottom());
    }

    public EntityBounds copy() {
        return new EntityBounds(getRight(), getBottom(), getLeft(), getTop());
    }

    public float getTop() {
        return top;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getMinSize() { return Limits.MIN_SIZE; }

    /**
     * Exact float comparison; bounds differing by rounding count as different.
     */
    public boolean sameBounds(EntityBounds bounds) {
        return getTop() == bounds.getTop() && getRight() == bounds.getRight() && getBottom() == bounds.getBottom()
                && getLeft() == bounds.getLeft();
    }

    /**
     * Grows both sizes together, top by ratio times width, and shifts the offsets back by half so
     * the box stays centred. Example: left 0.5, width 0.2, ratio 1 gives size 0.7 and offsets
     * reduced by 0.1.
     */
    public void scaleBy(float width, double ratio) {
        float newLeft = left + width;
        float newTop = top + (float) ratio * width;

        // The whole change is skipped if either new size would leave the min to 1.5 range.
        if (Math.min(newLeft, newTop) >= Math.max(getMinScaleY(), getMinScaleX())
                && Math.max(newLeft, newTop) <= getMaxScale()) {
            left = newLeft;
            top = newTop;
            extendBy(-width / 2.0f, -((float) ratio * width) / 2.0f);
        }
    }

    /**
     * Unlike scaleBy, each axis is checked and applied on its own, so one can change while the
     * other is rejected.
     */
    public void resizeBy(float left, float top) {
        float newLeft = this.left + left;
        float newTop = this.top + top;

        if (newLeft >= getMinScaleX() && newLeft <= getMaxScale()) {
            this.left += left;
            extendBy(-left / 2.0f, 0.0f);
        }

        if (newTop >= getMinScaleY() && newTop <= getMaxScale()) {
            this.top += top;
            extendBy(0.0f, -top / 2.0f);
        }
    }

    public void extendBy(float right, float bottom) {
        this.right += right;
        this.bottom += bottom;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    interface Limits {

        float MAX_SCALE = 1.5f;
        float MIN_SIZE = 0.4f;
    }
}
