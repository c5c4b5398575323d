/*
 * Checks that both TintedImageView classes, built with the tintColors attribute pointing at a
 * colour resource, tint their drawable with a SRC_ATOP colour filter that follows the view's
 * state. The test expects 0xFFFFEB3B while the view is selected and white once it is not, and it
 * re-reads the filter after each state change.
 */
package team.uptech.motionviews.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltavel.facefilter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintedImageViewTest {
    @Test
    public void bothViewsTintTheirDrawableByStateAsItChanges() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColors, "@color/countdown_text_color").build();
        // Both view classes must pass the same assertions, so a change to one class's tinting has
        // to be matched in the other.
        for (ImageView view : new ImageView[]{
                new team.uptech.motionviews.ui.imageview.TintedImageView(context, attrs),
                new team.uptech.motionviews.ui.views.TintedImageView(context, attrs)}) {
            view.setImageDrawable(new ColorDrawable(Color.GRAY));
            view.setSelected(true);
            assertEquals(new PorterDuffColorFilter(0xFFFFEB3B, PorterDuff.Mode.SRC_ATOP),
                    view.getColorFilter());
            view.setSelected(false);
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP),
                    view.getColorFilter());
        }
    }
}
