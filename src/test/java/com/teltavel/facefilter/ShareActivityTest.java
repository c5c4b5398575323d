/*
 * Exercises ShareActivity, which plays a produced video and shares it. Each test creates an empty
 * clip in the app's external Output folder and starts the activity with that file as both the data
 * URI and the path_video extra. One test drives the VideoView through its shadow: a faked prepare
 * sets the duration, the Lottie button toggles playback, the seek bar seeks, and after destroy the
 * refresh loop must stop updating the bar. The other checks the privacy prompt preferences, the
 * share chooser built on a FileProvider URI after recreation, and the back button.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /** FileProvider keeps its roots in a static map, but each test has new folders. */
    static void forgetProviderRoots() throws Exception {
        // Reflection clears FileProvider's private sCache of path strategies, keyed by authority,
        // so URIs are built against this test's folders rather than the ones cached from an
        // earlier test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetProviderRoots();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<ShareActivity> start(File video) throws Exception {
        // createNewFile leaves an empty file; playback is simulated through the VideoView shadow,
        // so no real media is needed.
        video.getParentFile().mkdirs();
        video.createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .setData(Uri.fromFile(video)).putExtra("path_video", video.getAbsolutePath());
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    private static File videoFile() {
        Context context = RuntimeEnvironment.getApplication();
        return new File(new File(context.getExternalFilesDir(null), "Output"), "clip.mp4");
    }

    @Test
    public void preparedVideoPlaysPausesAndSeeks() throws Exception {
        ActivityController<ShareActivity> controller = start(videoFile());
        ShareActivity activity = controller.get();
        LottieAnimationView button = activity.findViewById(R.id.play_pause_animation);
        // Polls for up to 1000 × 10 ms until the Lottie composition has loaded, idling the looper
        // each time so the result is delivered.
        for (int i = 0; i < 1000 && button.getComposition() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(button.getComposition().getEndFrame() >= 30);

        VideoView video = activity.findViewById(R.id.video_loader);
        ShadowVideoView shadow = shadowOf(video);
        // 125000 ms is 2 min 5 s, hence the label "2:05"; the seek bar's maximum is the duration
        // in milliseconds.
        shadow.setDuration(125_000);
        // Calling the prepared listener directly stands in for the player finishing preparation.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        idle();
        SeekBar bar = activity.findViewById(R.id.handlerTop);
        assertEquals(125_000, bar.getMax());
        assertEquals("2:05", ((TextView) activity.findViewById(R.id.text_duration)).getText().toString());

        button.performClick();
        assertTrue(video.isPlaying());
        button.performClick();
        assertFalse(video.isPlaying());

        // fromUser true simulates a drag; 61000 ms seeks the video and reads as "1:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61_000, true);
        idle();
        assertEquals(61_000, video.getCurrentPosition());
        assertEquals("1:01", ((TextView) activity.findViewById(R.id.text_position)).getText().toString());

        // Once the screen is gone, its refresh loop no longer reads the video.
        controller.pause().stop().destroy();
        // The progress is read after destroy and the video is then moved 5 s ahead; a loop still
        // running would copy the new position into the bar during the idled second.
        int shown = bar.getProgress();
        video.seekTo(shown + 5_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, bar.getProgress());
    }

    @Test
    public void sharesFileThroughProviderMarksPromptAndSurvivesRecreation() throws Exception {
        File video = videoFile();
        ActivityController<ShareActivity> controller = start(video);
        SharedPreferences prefs = HomeActivity.getPrefs(RuntimeEnvironment.getApplication());
        // Just starting the activity records the privacy prompt as accepted, with its counter at
        // 1.
        assertTrue(prefs.getBoolean(PrivacyDialog.KEY_ACCEPTED, false));
        assertEquals(1, prefs.getInt(PrivacyDialog.KEY_COUNTER, 0));

        // recreate destroys the activity and builds a new instance from the same intent, which
        // must still share the same file.
        controller.recreate();
        ShareActivity activity = controller.get();
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(activity.getString(R.string.share_text_en), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.teltavel.facefilter.provider", stream.getAuthority());
        // The URI path ends with the file's Output-relative path, as mapped by the provider's
        // root.
        assertTrue(stream.getPath().endsWith("/Output/clip.mp4"));

        activity.findViewById(R.id.btn_back_to_home_page).performClick();
        assertTrue(activity.isFinishing());

        // A later start with the counter already at 5 must leave it at 5.
        prefs.edit().putInt(PrivacyDialog.KEY_COUNTER, 5).apply();
        start(video);
        assertEquals(5, prefs.getInt(PrivacyDialog.KEY_COUNTER, 0));
    }
}
