/*
 * Supplies border colors for an ImageEntity variant. Each of the four overridden hooks only sets
 * borderPaint to a fixed ARGB constant, chosen from isFilled() and the inherited highlighted flag.
 * Nothing here draws.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import team.uptech.motionviews.viewmodel.ImageLayer;

public class ColorfulEntityOne extends ImageEntity {
    @Override
    protected void applyDefaultBorderColor() {
        borderPaint.setColor(0xb390d6a7);
    }

    @Override
    protected void applyPressedBorderColor() {
        borderPaint.setColor(isFilled() ? (highlighted ? 0xe60a0908 : 0xfffffffa) : 0xd90a0908);
    }

    @Override
    protected void applyIdleBorderColor() {
        borderPaint.setColor(isFilled() ? 0x00ffffff : (highlighted ? 0x2690d6a7 : 0xb390d6a7));
    }

    @Override
    protected void applySelectedBorderColor() {
        // When the entity is not filled, this hook leaves borderPaint's color unchanged, so
        // whatever color the previous hook set stays in effect.
        if (isFilled()) {
            borderPaint.setColor(highlighted ? 0xfffffffa : 0xe690d6a7);
        }
    }

    public ColorfulEntityOne(@NonNull ImageLayer model, @NonNull Rect viewBound, @IntRange(from = 1) int boundWidth, @IntRange(from = 1) int boundHeight, int imageSource) {
        super(model, viewBound, boundWidth, boundHeight, imageSource);
    }
}
