package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * A face found in a photo: a bitmap entity whose bounds are the detector's box.
 */
public class FaceEntity extends BitmapEntity {
    public FaceEntity(@NonNull EntityBounds bounds, @NonNull Rect rectangle,
                      int width, int height, int entityIndex) {
        super(bounds, rectangle, width, height, entityIndex);
    }
}
