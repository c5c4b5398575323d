/*
 * A motion entity with no colour scheme of its own. All three colour hooks are empty, so the
 * inherited paint keeps whatever colour it already holds when they run. The constructor passes
 * everything straight to MotionEntity.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import team.uptech.motionviews.viewmodel.EntityBounds;

public class BasicEntity extends MotionEntity {

    public BasicEntity(@NonNull EntityBounds bounds, @NonNull Rect rectangle,
                       int width, int height, int entityIndex) {
        super(bounds, rectangle, width, height, entityIndex);
    }

    @Override
    protected void updatePrimaryColor() {

    }

    @Override
    protected void updateSecondaryColor() {
    }

    @Override
    protected void updateAccentColor() {

    }
}
