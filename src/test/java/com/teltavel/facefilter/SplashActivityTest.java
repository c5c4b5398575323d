/*
 * Checks SplashActivity's launch sequence: the app name is shown and the logo stays invisible
 * during the first 300 ms of looper time, back is ignored while the splash runs, and running the
 * splash through AppLaunch.runSplash starts HomeActivity, finishes the splash and shows the logo.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void typesTheNameIgnoresBackThenStartsHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, AppLaunch.launcherIntent()).setup().get();
        TextView name = splash.findViewById(R.id.name_dr_plague);
        assertEquals(splash.getString(R.string.app_name), name.getText().toString());
        // Only 300 ms of fake time passes here, and at that point the logo must still be
        // INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A back press in the middle of the splash must not finish the activity.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        assertEquals(View.INVISIBLE, splash.logoImage.getVisibility());

        // runSplash returns the intent it started; its component must be HomeActivity, and the
        // splash must be finishing.
        assertEquals(HomeActivity.class.getName(), AppLaunch.runSplash(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.logoImage.getVisibility());
    }
}
