/*
 * A motion entity that crops a region from a source bitmap and chooses its paint colours from its
 * highlighted, active and selected flags. setSourceBitmap converts the fractional bounds to a
 * pixel rectangle and keeps the resulting crop. Each colour hook sets the inherited paint for one
 * drawing layer. A new entity starts active and not highlighted.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import team.uptech.motionviews.viewmodel.EntityBounds;

public class BitmapEntity extends MotionEntity {
    private Bitmap croppedBitmap;
    private boolean highlighted = false;
    private boolean active = true;

    public BitmapEntity(@NonNull EntityBounds bounds, @NonNull Rect rectangle,
                        int width, int height, int entityIndex) {
        super(bounds, rectangle, width, height, entityIndex);
    }

    private void cropBitmap(Bitmap bitmap) {
        // Negative offsets are clamped to zero, and positive ones are scaled by the bitmap size.
        // Example: x 0.25 on a 400-pixel-wide bitmap starts the crop at pixel 100.
        float initialX = bounds.getX() > 0.0f ? bounds.getX() * bitmap.getWidth() : 0.0f;
        float initialY = bounds.getY() > 0.0f ? bounds.getY() * bitmap.getHeight() : 0.0f;
        // The crop is cut off at the right and bottom edges. Example: x 0.75 and width 0.5 on 400
        // pixels gives 300 + 200 = 500, which is over 400, so the width becomes 100.
        float width = initialX + bounds.getWidth() * bitmap.getWidth() > bitmap.getWidth() ? (bitmap.getWidth() - initialX) : bounds.getWidth() * bitmap.getWidth();
        float height = initialY + bounds.getHeight() * bitmap.getHeight() > bitmap.getHeight() ? (bitmap.getHeight() - initialY) : bounds.getHeight() * bitmap.getHeight();

        // The float values are truncated to int. Bitmap.createBitmap throws if the truncated width
        // or height is zero or if the rectangle falls outside the source.
        croppedBitmap = Bitmap.createBitmap(bitmap, (int) initialX, (int) initialY,
                (int)width, (int)height);
    }

    public Bitmap getCroppedBitmap() {
        return croppedBitmap;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isActive() {
        return active;
    }

    public void setHighlighted(boolean highlight) {
        highlighted = highlight;
    }

    public void setActive(boolean isActive) {
        active = isActive;
    }

    public void setSourceBitmap( Bitmap bitmap ) {
        cropBitmap( bitmap );
    }

    @Override
    protected void updatePrimaryColor() {
        // A highlighted entity uses one of two colours depending on active. Any other entity uses
        // a single fixed colour, whatever its selection.
        if (isHighlighted()) {
            if (!isActive())
                paint.setColor(0xe60a0908);
            else
                paint.setColor( 0xe690d6a7 );
        } else
            paint.setColor(0xd90a0908);
    }

    @Override
    protected void updateSecondaryColor() {
        // The checks run in priority order: highlighted first, split by active, then selected,
        // then the default colour.
        if (isHighlighted()) {
            if (!isActive())
                paint.setColor( 0x00ffffff );
            else
                paint.setColor(0xd90a0908);
        } else if (selected)
            paint.setColor( 0x2690d6a7 );
        else
            paint.setColor( 0xb390d6a7 );
    }

    @Override
    protected void updateAccentColor() {
        // The accent colour is fixed and ignores every flag.
        paint.setColor(0xe690d6a7);
    }
}
