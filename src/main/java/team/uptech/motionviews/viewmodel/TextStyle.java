/*
 * Holds text colour, size and font name. Colour and font are seeded at construction from
 * SettingActivity's static watermark values, and size starts at zero. decreaseSize never takes the
 * size below 0.01, while increaseSize and setSize apply no limit.
 */
package team.uptech.motionviews.viewmodel;

import com.teltavel.facefilter.SettingActivity;

public class TextStyle {
    private int color;
    private float size;
    private String fontName;

    public TextStyle() {
        color = SettingActivity.watermarkColor;
        fontName = SettingActivity.watermarkFont;
    }

    public void decreaseSize(float factor) {
        // Example: size 0.05 minus 0.03 gives 0.02, which is allowed; minus 0.045 would give
        // 0.005, so the size stays at 0.05.
        if (size - factor >= Limits.MIN_SIZE) {
            this.size -= factor;
        }
    }

    public int getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    public String getFontName() {
        return fontName;
    }

    public void increaseSize(float factor) {
        this.size += factor;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    private interface Limits {
        float MIN_SIZE = 0.01f;
    }
}
