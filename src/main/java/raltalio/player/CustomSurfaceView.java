package raltalio.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that measures itself to the largest size inside its bounds with the content's
 * aspect ratio, once setContentSize has given the content's size.
 */
public class CustomSurfaceView extends SurfaceView {
    private int contentWidth = 0;
    private int contentHeight = 0;

    public CustomSurfaceView(Context context) {
        super(context);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Whichever side would overflow the content's aspect is shrunk.
        if ((long) width * contentHeight > (long) height * contentWidth) {
            width = (int) ((long) height * contentWidth / contentHeight);
        } else {
            height = (int) ((long) width * contentHeight / contentWidth);
        }
        setMeasuredDimension(width, height);
    }
}
