/*
 * Drives the home screen under Robolectric. One test clicks each button and checks which screen it
 * starts, then gives the photo picker a two-image result and checks that the editor receives one
 * file path per image; the Media provider answers content Uris with paths. The other test shows
 * that the privacy prompt reappears on each start until it is accepted, that the choice is kept in
 * the app's preferences, and that a listener set after construction receives the accept click.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.teltavel.facefilter.previousproject.PreviousWorkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** The media store: answers its DATA column with a path made from the Uri's id. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row holding one value, so this works only when the projection asks for one
         * column, since MatrixCursor rejects a row of another length. For example, media/7 gives
         * /sdcard/DCIM/7.jpg.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work posted during setup before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String click(Activity home, int id) {
        home.findViewById(id).performClick();
        // Pops the started intent, so each of several clicks in a row reads its own.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsStartTheirScreens() {
        // Registered under the authority media, so Uris with that authority resolve to this
        // provider.
        Robolectric.setupContentProvider(Media.class, "media");
        HomeActivity home = startHome();
        assertEquals(PreviousWorkActivity.class.getName(), click(home, R.id.home_projects));
        assertEquals(SettingActivity.class.getName(), click(home, R.id.home_settings));
        assertEquals(InfoActivity.class.getName(), click(home, R.id.home_about));

        home.findViewById(R.id.home_photos).performClick();
        // The photos button starts an activity for a result, so its intent is read from the
        // for-result list.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // One content Uri with id 7, resolved through Media, and one file Uri whose path is used
        // as it is; the expected list keeps their order.
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://media/external/images/media/7"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.png")));
        Intent result = new Intent();
        result.setClipData(clip);
        // Hands the result to the home screen as if the picker had returned it.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, result);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivityImage.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList("/sdcard/DCIM/7.jpg", "/sdcard/b.png"), editor.getStringArrayListExtra("image_paths"));
    }

    @Test
    public void privacyPromptShowsUntilAccepted() {
        startHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining closes the prompt and leaves KEY_ACCEPTED false.
        dialog.findViewById(R.id.no_dialog_privacy_saver).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(HomeActivity.getPrefs(dialog.getContext()).getBoolean(PrivacyDialog.KEY_ACCEPTED, false));

        // A new home screen shows the prompt again after a decline.
        startHome();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.become_privacy_saver_btn_dialog).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(HomeActivity.getPrefs(dialog.getContext()).getBoolean(PrivacyDialog.KEY_ACCEPTED, false));

        // Clears the recorded dialogs, so a null result below means this start created none.
        ShadowDialog.reset();
        HomeActivity home = startHome();
        assertNull(ShadowDialog.getLatestDialog());

        // A listener set after the prompt is made answers its buttons.
        boolean[] accepted = {false};
        // Built with a null listener, which setListener replaces before show.
        PrivacyDialog prompt = new PrivacyDialog(home, null);
        prompt.setListener(new PrivacyDialog.Listener() {
            @Override public void onAccept() { accepted[0] = true; }
            @Override public void onDecline() { }
        });
        prompt.show();
        prompt.getDialog().findViewById(R.id.become_privacy_saver_btn_dialog).performClick();
        assertTrue(accepted[0]);
    }
}
