/*
 * Checks the info screen. After its intro has run, the logo, three text lines and content must be
 * visible, and each of five buttons must open a page with ACTION_VIEW. The expected addresses
 * change once the four apps' packages are installed: two of them switch to https with a trailing
 * slash, and the other three stay the same.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * The order matters: clickAll returns addresses in this order, and the logo comes last and
     * opens the site.
     */
    private static final int[] BUTTONS = {R.id.twitter_button, R.id.youtube_button,
            R.id.telegram_button, R.id.instagram_button, R.id.logo_image};

    /**
     * Each click's intent is popped and must be ACTION_VIEW, and its data string is collected.
     */
    private static String[] clickAll(InfoActivity activity) {
        String[] urls = new String[BUTTONS.length];
        for (int i = 0; i < BUTTONS.length; i++) {
            activity.findViewById(BUTTONS[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            urls[i] = intent.getDataString();
        }
        return urls;
    }

    @Test
    public void introShowsContentAndButtonsOpenTheirPages() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // 80 steps of 50 ms give 4 seconds of looper time, which lets delayed posts run before
        // visibility is checked.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        for (int id : new int[]{R.id.logo_image, R.id.text_line1, R.id.text_line2,
                R.id.text_line3, R.id.content_layout}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        String site = "https://www.sampleapp.example";
        String youtube = "https://www.youtube.com/channel/UC0000000000000000000000";
        assertEquals(String.join(" ", "http://www.twitter.com/sampleapp", youtube,
                        "https://telegram.me/sampleapp", "http://www.instagram.com/sampleapp", site),
                String.join(" ", clickAll(activity)));

        for (String pkg : new String[]{"com.twitter.android", "com.google.android.youtube",
                "org.telegram.messenger", "com.instagram.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Adds the package to Robolectric's package manager; the expected links below change
            // because of this.
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertEquals(String.join(" ", "https://www.twitter.com/sampleapp/", youtube,
                        "https://telegram.me/sampleapp", "https://www.instagram.com/sampleapp/", site),
                String.join(" ", clickAll(activity)));
    }
}
