/*
 * Supplies fixed border colors for a StickerEntity variant and tags its serialized form. Unlike
 * ColorfulEntityOne, the colors ignore fill state, and only the idle hook looks at highlighted.
 * writeTo prepends the integer 3 before the inherited data.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.io.DataOutputStream;
import java.io.IOException;

import team.uptech.motionviews.viewmodel.ImageLayer;

public class ColorfulEntityTwo extends StickerEntity {
    @Override
    protected void applyDefaultBorderColor() {
        borderPaint.setColor(0xb3fbfcae);
    }

    @Override
    protected void applyPressedBorderColor() {
        borderPaint.setColor(0xd90a0908);
    }

    @Override
    protected void applyIdleBorderColor() {
        borderPaint.setColor(!highlighted ? 0xb3fbfcae : 0x26fbfcae);
    }

    @Override
    protected void applySelectedBorderColor() {
        borderPaint.setColor(0xe6fbfcae);
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // Type tag of this entity
        out.writeInt(3);
        // Writing the tag before delegating puts it first in the stream, ahead of everything the
        // superclass writes.
        super.writeTo(out);
    }

    public ColorfulEntityTwo(@NonNull ImageLayer model, @NonNull Rect viewBound, int boundWidth, int boundHeight, int imageSource) {
        super(model, viewBound, boundWidth, boundHeight, imageSource);
    }
}
