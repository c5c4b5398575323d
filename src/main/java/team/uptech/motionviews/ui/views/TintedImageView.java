/*
 * Image view that tints its drawable with a ColorStateList read from the CustomImageView
 * attributes, picks the colour for the current drawable state whenever that state changes, and
 * never claims touches.
 */
package team.uptech.motionviews.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.teltavel.facefilter.R;

public class TintedImageView extends AppCompatImageView {
    private ColorStateList colorStateList;
    private Rect rect;

    /**
     * Built from code without an attribute set, the list stays null, so drawableStateChanged never
     * tints this view.
     */
    public TintedImageView(Context context) {
        super(context);
    }
    public TintedImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }
    public TintedImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadAttributes(context, attributeSet, defStyleAttr);
    }
    private void applyColorFilter() {
        // The second argument is the fallback colour used when no entry in the list matches the
        // current drawable state.
        setColorFilter(this.colorStateList.getColorForState(getDrawableState(), 1));
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.CustomImageView, defStyleAttr, 0);
        // Index 0 is the first attribute of the styleable; the result is null when that attribute
        // is not set.
        this.colorStateList = obtainStyledAttributes.getColorStateList(0);
        obtainStyledAttributes.recycle();
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are applied, and only once a state change arrives.
        if (this.colorStateList != null && this.colorStateList.isStateful())  applyColorFilter();
    }

    // Lets the touch pass through to views underneath.
    public boolean onTouchEvent(MotionEvent motionEvent) {
        super.onTouchEvent(motionEvent);
        return false;
    }
}
