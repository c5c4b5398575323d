/*
 * A plain holder of getter and setter pairs with no checks, so each value is kept exactly as
 * given.
 */
package team.uptech.motionviews.viewmodel;

/**
 * A text on the image: its text and style, position as fractions of the image, rotation and scale.
 */
public class TextLayer {
    /**
     * Unset fields keep Java defaults: text and font are null and position, rotation and scale are
     * 0, so a new layer has scale 0 until setScale is called.
     */
    private String text;
    private TextStyle font;
    private float x;
    private float y;
    private float rotation;
    private float scale;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public TextStyle getFont() {
        return font;
    }

    public void setFont(TextStyle font) {
        this.font = font;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
