/*
 * Lets an entity be drawn as a rectangle or an ellipse: shapeType picks the shape each time
 * drawShape runs, and this class adds no other behaviour to BasicEntity.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * A mask the user adds: a rectangle or an ellipse.
 */
public class ShapeEntity extends BasicEntity {
    /**
     * The shape is a rectangle until setShapeType changes it.
     */
    private MaskEntity.MaskShape shapeType = MaskEntity.MaskShape.RECTANGLE;

    public ShapeEntity(@NonNull EntityBounds bounds, @NonNull Rect rectangle,
                       int width, int height, int entityIndex) {
        super(bounds, rectangle, width, height, entityIndex);
    }

    public MaskEntity.MaskShape getShapeType() {
        return shapeType;
    }

    public void setShapeType(MaskEntity.MaskShape shapeType) {
        this.shapeType = shapeType;
    }

    @Override
    protected void drawShape(@NonNull Canvas canvas, @NonNull RectF rect, @NonNull Paint paint) {
        // Any value other than ELLIPSE falls back to the parent's drawShape.
        if (shapeType == MaskEntity.MaskShape.ELLIPSE) {
            canvas.drawOval(rect, paint);
        } else {
            super.drawShape(canvas, rect, paint);
        }
    }
}
