/*
 * A custom view implementing Checkable: setChecked stores the state and moves fill, the 0..1 size
 * of the inner dot, either at once or through a 200 ms animator. onDraw draws a ring plus a dot
 * scaled by fill.
 */
package com.teltavel.facefilter.checkbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * A round check box: a ring, filled when checked; setChecked(checked, true) fills or empties it
 * with a short animation.
 */
public class SmoothCheckBox extends View implements Checkable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked = false;
    private float fill = 0.0F;

    public SmoothCheckBox(Context context) {
        super(context);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        float target = checked ? 1.0F : 0.0F;
        if (animate) {
            // The animation starts from the current fill, not from 0 or 1.
            ValueAnimator animator = ValueAnimator.ofFloat(fill, target).setDuration(200);
            animator.addUpdateListener(a -> {
                fill = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            fill = target;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // toggle always animates, unlike the plain setChecked.
        setChecked(!checked, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sized from the shorter side: a 60x40 view gives radius 20, a stroke of about 3.3, a ring
        // of radius 18 and a dot of up to 14.
        float radius = Math.min(getWidth(), getHeight()) / 2.0F;
        paint.setColor(0xff90d6a7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 6);
        canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, radius * 0.9F, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, radius * 0.7F * fill, paint);
    }
}
