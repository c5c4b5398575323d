/*
 * Checks ShareImagesActivity, a carousel of saved images with a position counter and a share
 * sheet. images writes count green PNGs into the app's external Output folder, each one pixel
 * wider than the last (40, 41, ...), so a loaded bitmap's width tells which position it belongs
 * to. start passes the paths as the image_paths extra. settle runs the looper until Glide has
 * delivered the image, and press clicks a button and checks the counter, the current page and the
 * bitmap shown. The second test checks the media-scan broadcasts, the multi-stream share intent
 * through the FileProvider, and closing.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareImagesActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears the FileProvider cache for the same reason as in ShareActivityTest, since these
        // files also live in fresh folders.
        ShareActivityTest.forgetProviderRoots();
    }

    private static ArrayList<String> images(int count) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "Output");
        dir.mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(dir, "photo" + i + ".png");
            // Width 40 + i is what press later checks to tell the images apart, e.g. 42 pixels for
            // the third image.
            Bitmap bitmap = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF00FF00);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private static ShareImagesActivity start(ArrayList<String> paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareImagesActivity.class)
                .putStringArrayListExtra("image_paths", paths);
        return Robolectric.buildActivity(ShareImagesActivity.class, intent).setup().get();
    }

    /** Runs the looper for at least 3 s, and on until Glide has delivered the image at item. */
    private static void settle(ShareImagesActivity activity, int item) throws InterruptedException {
        // Runs at least 60 rounds (60 × 50 ms = 3 s of looper time) and at most 400, stopping
        // after the 60th once the bitmap is set; the real sleep gives background decoding
        // wall-clock time, since idleFor only advances the fake clock.
        for (int i = 0; i < 400 && (i < 60 || activity.items.get(item).getBitmap() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // A final 100 ms lets the delivered bitmap be bound into its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void press(ShareImagesActivity activity, int id, String counter, int item)
            throws InterruptedException {
        activity.findViewById(id).performClick();
        settle(activity, item);
        assertEquals(counter, ((TextView) activity.findViewById(R.id.counter_text)).getText().toString());
        // The current item is 0-based, while the counter text is 1-based: item 1 shows "2/3".
        assertEquals(item, activity.scrollView.getCurrentItem());
        ImageView shown = activity.scrollView.findViewHolderForAdapterPosition(item)
                .itemView.findViewById(R.id.share_image);
        Bitmap bitmap = activity.items.get(item).getBitmap();
        assertEquals(40 + item, bitmap.getWidth());
        // assertSame proves the ImageView displays the very bitmap held by the item, not a copy.
        assertSame(bitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void carouselCountsWrapsAndShowsEachImage() throws Exception {
        ShareImagesActivity activity = start(images(3));
        settle(activity, 0);
        assertEquals("1/3", ((TextView) activity.findViewById(R.id.counter_text)).getText().toString());
        press(activity, R.id.next_button, "2/3", 1);
        press(activity, R.id.next_button, "3/3", 2);
        // Next from the last image wraps to the first, and prev from the first wraps to the last:
        // 3/3 to 1/3 to 3/3.
        press(activity, R.id.next_button, "1/3", 0);
        press(activity, R.id.prev_button, "3/3", 2);

        ShareImagesActivity single = start(images(1));
        // With a single image both navigation buttons are hidden.
        assertEquals(View.GONE, single.findViewById(R.id.next_button).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.prev_button).getVisibility());
    }

    @Test
    public void sharesAllImagesScansEachAndCloses() throws Exception {
        ArrayList<String> paths = images(2);
        ShareImagesActivity activity = start(paths);
        // Starting the activity broadcasts one media scan per file; each path's file URI must
        // appear among the recorded broadcasts.
        List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (String path : paths) {
            assertTrue(scans.stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                    && Uri.fromFile(new File(path)).equals(i.getData())));
        }

        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.share_chooser_title),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(activity.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM holds one content URI per image, in the same order as the paths.
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("com.teltavel.facefilter.provider", streams.get(i).getAuthority());
            assertTrue(streams.get(i).getPath().endsWith("/Output/photo" + i + ".png"));
        }

        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
