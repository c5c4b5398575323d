/*
 * Adds nothing to MaskEntity: the constructor passes all five arguments unchanged to the
 * MaskEntity constructor.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * A freeform mask layer.
 */
public class FreeformMaskEntity extends MaskEntity {

    public FreeformMaskEntity(EntityBounds bounds, Rect viewBound, int canvasWidth, int canvasHeight, int number) {
        super(bounds, viewBound, canvasWidth, canvasHeight, number);
    }
}
