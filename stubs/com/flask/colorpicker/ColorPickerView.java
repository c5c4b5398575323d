// Stand-in for the flask colour picker's ColorPickerView (library not served): a wheel of colour
// dots, hue around and saturation outwards, at one lightness; a touch selects the nearest dot.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        /**
         * Only CIRCLE is defined in this stub, while the library's enum also has FLOWER.
         */
        CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private float[] selectedHsv = new float[3];

    public ColorPickerView(Context context) {
        super(context);
        setInitialColor(Color.WHITE);
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setInitialColor(int color) {
        selectedColor = color;
        Color.colorToHSV(color, selectedHsv);
        invalidate();
    }

    /** Keeps the selected hue and saturation, at the given lightness (0..1). */
    public void setLightness(float value) {
        selectedHsv[2] = value;
        selectedColor = Color.HSVToColor(Color.alpha(selectedColor), selectedHsv);
        invalidate();
    }

    public float getLightness() {
        return selectedHsv[2];
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private float wheelRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
    }

    private int dotsOnRing(int ring) {
        return ring == 0 ? 1 : 6 * ring;
    }

    private float[] dotHsv(int ring, int dot) {
        return new float[] {360f * dot / dotsOnRing(ring), ring / (float) (density - 1), selectedHsv[2]};
    }

    private float dotX(int ring, int dot) {
        double angle = Math.toRadians(360.0 * dot / dotsOnRing(ring));
        return (float) (getWidth() / 2f + Math.cos(angle) * wheelRadius() * ring / (density - 1));
    }

    private float dotY(int ring, int dot) {
        double angle = Math.toRadians(360.0 * dot / dotsOnRing(ring));
        return (float) (getHeight() / 2f - Math.sin(angle) * wheelRadius() * ring / (density - 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = wheelRadius() / (density - 1);
        for (int ring = 0; ring < density; ring++) {
            float size = step * 0.4f;
            for (int dot = 0; dot < dotsOnRing(ring); dot++) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.HSVToColor(dotHsv(ring, dot)));
                canvas.drawCircle(dotX(ring, dot), dotY(ring, dot), size, paint);
            }
        }
        // The selection is marked by a ring at its hue and saturation.
        double angle = Math.toRadians(selectedHsv[0]);
        float r = wheelRadius() * selectedHsv[1];
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(step * 0.15f);
        paint.setColor(selectedHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle((float) (getWidth() / 2f + Math.cos(angle) * r),
                (float) (getHeight() / 2f - Math.sin(angle) * r), step * 0.5f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float best = Float.MAX_VALUE;
        for (int ring = 0; ring < density; ring++) {
            for (int dot = 0; dot < dotsOnRing(ring); dot++) {
                float dx = dotX(ring, dot) - event.getX();
                float dy = dotY(ring, dot) - event.getY();
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    selectedHsv = dotHsv(ring, dot);
                }
            }
        }
        selectedColor = Color.HSVToColor(Color.alpha(selectedColor), selectedHsv);
        invalidate();
        return true;
    }
}
