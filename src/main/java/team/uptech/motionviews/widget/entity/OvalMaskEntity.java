/*
 * Adds nothing to MaskEntity: the constructor hands all five arguments straight to the MaskEntity
 * constructor.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * An oval mask layer.
 */
public class OvalMaskEntity extends MaskEntity {

    public OvalMaskEntity(EntityBounds bounds, Rect viewBound, int canvasWidth, int canvasHeight, int number) {
        super(bounds, viewBound, canvasWidth, canvasHeight, number);
    }
}
