/*
 * An image view that tints its drawable with a colour chosen from a ColorStateList by the view's
 * current drawable state. The list is read from the tintedImageView styleable only when the view
 * is inflated with attributes. A view built from a Context alone has no list and is never tinted.
 * Touches still reach the base class, but the view reports them as not handled.
 */
package team.uptech.motionviews.ui.imageview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.teltavel.facefilter.R;

public class TintedImageView extends AppCompatImageView {
    private ColorStateList tintColors;
    private Rect clipBounds;

    public TintedImageView(Context context) {
        super(context);
    }

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintedImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAttributes(context, attrs, style);
    }

    private void initAttributes(Context context, AttributeSet attrs, int style) {
        // Index 0 of the styleable holds the tint list. The TypedArray is recycled immediately
        // after that single read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tintedImageView, style, 0);
        tintColors = a.getColorStateList(0);
        a.recycle();
    }

    private void applyTint() {
        // The second argument is the colour used when no entry of the list matches the current
        // drawable state.
        setColorFilter(tintColors.getColorForState(getDrawableState(), 1));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        ColorStateList tintColors = this.tintColors;
        // Tinting runs only for a list that varies by state; a null list or a stateless list skips
        // it here.
        if (tintColors != null && tintColors.isStateful()) {
            applyTint();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false after the superclass has processed the event tells the framework this
        // view did not consume it, so parent views can handle the gesture.
        super.onTouchEvent(event);
        return false;
    }
}
