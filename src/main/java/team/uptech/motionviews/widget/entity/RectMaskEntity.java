/*
 * Adds nothing to MaskEntity: the constructor hands all five arguments straight to the MaskEntity
 * constructor.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * A rectangle mask layer.
 */
public class RectMaskEntity extends MaskEntity {

    public RectMaskEntity(EntityBounds bounds, Rect viewBound, int canvasWidth, int canvasHeight, int number) {
        super(bounds, viewBound, canvasWidth, canvasHeight, number);
    }
}
