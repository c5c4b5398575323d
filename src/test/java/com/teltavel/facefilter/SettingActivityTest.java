/*
 * Drives SettingActivity under Robolectric and checks that each control writes the matching static
 * field on SettingActivity and that the screen shows that field. It also checks that values
 * survive a destroy and a fresh launch through SharedPreferences. The static fields outlive any
 * one activity, so freshProcess resets them before every test, and the persistence test calls it
 * again to mimic a new process. Helpers launch and idle the activity, click radio-style button
 * groups, send touch events through the window and drive the colour picker dialog to a known
 * colour. The last test covers the locked options, the ad container and its usage limit.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.ads.AdView;

import java.util.function.Supplier;

import license.LicenseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raltalio.player.FaceVideoAnalyzer.AnalysisMode;
import raltalio.player.FaceVideoAnalyzer.Backend;
import raltalio.player.PlayerSaveData.EncoderType;
import team.uptech.motionviews.widget.entity.MaskEntity.ColorMode;
import team.uptech.motionviews.widget.entity.MaskEntity.MaskShape;

/**
 * The Robolectric runner supplies the Android framework shadows, so activities, dialogs, toasts
 * and the main looper all run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The static settings as a fresh process has them. */
    @Before
    public void freshProcess() {
        // Every test starts from these values: the keyframe field must read 120, the watermark
        // font Kraskario, and the colour pickers must open on white and on -6.
        SettingActivity.defaultPixelRate = 4;
        SettingActivity.defaultIntensity = 20;
        SettingActivity.defaultShape = MaskShape.RECTANGLE;
        SettingActivity.defaultColorMode = ColorMode.AVERAGE_COLOR;
        SettingActivity.defaultColor = 0xFFFFFFFF;
        SettingActivity.watermarkName = "TeltaVel";
        SettingActivity.watermarkFont = "Kraskario";
        SettingActivity.watermarkColor = -6;
        SettingActivity.hideWatermark = false;
        SettingActivity.analysisMode = AnalysisMode.CHAOTIC;
        SettingActivity.backend = Backend.CPU;
        SettingActivity.keyframeLength = 120;
        SettingActivity.encoderType = EncoderType.SW;
        SettingActivity.firstRun = true;
    }

    private static ActivityController<SettingActivity> launch() {
        // setup() takes the activity through create, start and resume and makes it visible; idling
        // the main looper afterwards runs work posted during those callbacks, so the screen is
        // settled before any assertion.
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Clicks each button in turn: it sets its value and is the only one selected. */
    private static void radio(SettingActivity a, int[] ids, Object[] values, Supplier<Object> field) {
        // For each index i, clicking button i must set the field to values[i] and leave button i
        // the only selected one in the group, so ids and values must have the same length and
        // order.
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(values[i], field.get());
            for (int j = 0; j < ids.length; j++) {
                assertEquals(i == j, a.findViewById(ids[j]).isSelected());
            }
        }
    }

    /** Scrolls a view into sight and taps its middle through the window, as a finger would. */
    private static void tap(SettingActivity a, View v) {
        // Scrolls any enclosing scroll view so the whole view lies inside the window; the point
        // computed below is in window coordinates and must fall on the visible screen.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same time and point make a click, and because they enter at the
        // decor view they reach whatever view lies on top at that point, such as an overlay above
        // the button, not necessarily the button itself.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        }
        // Runs the click handling and any toasts it posts before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(View v) {
        // Requires a plain ColorDrawable background; any other drawable makes the cast throw
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Opens the colour picker of a view, touches the wheel's right edge (red) and presses OK. */
    private static int pickColor(SettingActivity a, int viewId, int startColor) {
        a.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast requires the picker to be shown as an androidx AlertDialog; ShadowDialog
        // returns the most recently shown dialog of any kind.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = find(dialog.getWindow().getDecorView());
        // The picker must open on the colour currently stored, e.g. white 0xFFFFFFFF for the
        // custom mask colour.
        assertEquals(startColor, picker.getSelectedColor());
        long t = SystemClock.uptimeMillis();
        // A DOWN at the wheel's right edge, halfway down, is the point
        // colorModeButtonsCustomCardAndPicker expects to give opaque red 0xFFFF0000.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                picker.getWidth() - 1, picker.getHeight() / 2f, 0));
        // The positive button commits the picked colour; after idling, the caller compares the
        // returned colour with the stored field and the preview background.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getSelectedColor();
    }

    private static ColorPickerView find(View v) {
        // Depth-first search of the view tree that returns the first ColorPickerView met, or null
        // when the tree holds none.
        if (v instanceof ColorPickerView) return (ColorPickerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ColorPickerView p = find(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    public void colorModeButtonsCustomCardAndPicker() {
        SettingActivity a = launch().get();
        View preview = a.findViewById(R.id.selected_default_custom_color);
        // The custom colour preview stays hidden while the mode is not CUSTOM_COLOR.
        assertEquals(View.GONE, preview.getVisibility());
        radio(a, new int[] {R.id.btn_mosaic_color_default, R.id.btn_random_color_default, R.id.btn_gaussian_color_default,
                        R.id.btn_median_color_default, R.id.btn_black_and_white_color_default, R.id.btn_custom_color_default},
                new Object[] {ColorMode.AVERAGE_COLOR, ColorMode.RANDOM_COLOR, ColorMode.GAUSSIAN_BLUR,
                        ColorMode.MEDIAN_BLUR, ColorMode.BLACK_WHITE, ColorMode.CUSTOM_COLOR},
                () -> SettingActivity.defaultColorMode);
        // CUSTOM_COLOR was the last button radio clicked, so the preview is now shown.
        assertEquals(View.VISIBLE, preview.getVisibility());
        int picked = pickColor(a, R.id.selected_default_custom_color, 0xFFFFFFFF);
        assertEquals(0xFFFF0000, picked);
        assertEquals(picked, SettingActivity.defaultColor);
        assertEquals(picked, background(preview));
        // Going back to a non-custom mode hides the preview again.
        a.findViewById(R.id.btn_mosaic_color_default).performClick();
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void pixelRateOrIntensityClampedAndKeptOnBadText() {
        SettingActivity a = launch().get();
        EditText field = a.findViewById(R.id.edit_text_default_pixel_rate);
        TextView label = a.findViewById(R.id.text_default_pixelrate);
        // Text outside 1 to 99 is rewritten in place: 150 becomes 99 and 0 becomes 1.
        field.setText("150");
        assertEquals("99", field.getText().toString());
        field.setText("0");
        assertEquals("1", field.getText().toString());
        // Empty and non-numeric text are ignored, so the last good value 1 stays stored.
        field.setText("");
        field.setText("abc");
        assertEquals(1, SettingActivity.defaultPixelRate);
        // The field edits the pixel rate for the first three modes and the intensity for the two
        // blur modes, which are placed last, so index 3 and up expect the intensity label and its
        // default 20, and the others the pixel rate 1 kept from above.
        int[] ids = {R.id.btn_random_color_default, R.id.btn_black_and_white_color_default, R.id.btn_mosaic_color_default,
                R.id.btn_gaussian_color_default, R.id.btn_median_color_default};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            boolean blur = i >= 3;
            assertEquals(a.getString(blur ? R.string.default_intensity : R.string.default_pixel_rate), label.getText().toString());
            assertEquals(blur ? "20" : "1", field.getText().toString());
        }
        // With a blur mode active, the same field writes intensity 42 and leaves the pixel rate at
        // 1.
        field.setText("42");
        assertEquals(42, SettingActivity.defaultIntensity);
        assertEquals(1, SettingActivity.defaultPixelRate);
    }

    @Test
    public void shapeTrackingEncoderAndKeyframe() {
        SettingActivity a = launch().get();
        radio(a, new int[] {R.id.btn_ellipse_shape_default, R.id.btn_set_rect_default},
                new Object[] {MaskShape.ELLIPSE, MaskShape.RECTANGLE}, () -> SettingActivity.defaultShape);
        // AnalysisMode.values() serves as the expected list, so the three buttons must follow the
        // enum's declaration order.
        radio(a, new int[] {R.id.btn_serene_default, R.id.btn_set_moderate_default, R.id.btn_set_chaotic_default},
                AnalysisMode.values(), () -> SettingActivity.analysisMode);
        radio(a, new int[] {R.id.btn_set_opencl_default, R.id.btn_set_opencl_fp16_default, R.id.btn_set_vulkan_default, R.id.btn_cpu_default},
                new Object[] {Backend.OPENCL, Backend.OPENCL_FP16, Backend.VULKAN, Backend.CPU}, () -> SettingActivity.backend);
        radio(a, new int[] {R.id.btn_hardware_default, R.id.btn_set_software_default},
                new Object[] {EncoderType.HW, EncoderType.SW}, () -> SettingActivity.encoderType);
        EditText keyframe = a.findViewById(R.id.edit_text_default_key_frame_length);
        assertEquals("120", keyframe.getText().toString());
        // Unlike the pixel rate, a negative keyframe length is stored without clamping, and the
        // non-numeric text after it leaves -7.
        keyframe.setText("-7");
        keyframe.setText("x");
        assertEquals(-7, SettingActivity.keyframeLength);
    }

    @Test
    public void watermarkSettings() {
        SettingActivity a = launch().get();
        radio(a, new int[] {R.id.btn_show_watermark_default, R.id.btn_hide_watermark_default},
                new Object[] {true, false}, () -> SettingActivity.hideWatermark);
        ((EditText) a.findViewById(R.id.edit_text_default_name_watermark)).setText("Studio");
        assertEquals("Studio", SettingActivity.watermarkName);

        TextView font = a.findViewById(R.id.selected_default_watermark_font);
        // The font label shows the name in its own typeface; assertSame requires the font manager
        // to return the same Typeface instance each time for a given name.
        assertEquals("Kraskario", font.getText().toString());
        assertNotNull(font.getTypeface());
        assertSame(a.fontManager.getTypeface("Kraskario"), font.getTypeface());
        font.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter fonts = dialog.getListView().getAdapter();
        assertTrue(fonts.getCount() >= 2);
        // other ends as the index of the last row whose name is not Kraskario, so choosing it must
        // change the label's typeface.
        int other = -1;
        for (int i = 0; i < fonts.getCount(); i++) {
            String name = (String) fonts.getItem(i);
            // Each row is a TextView whose text is the font name, drawn in that font.
            TextView row = (TextView) fonts.getView(i, null, dialog.getListView());
            assertEquals(name, row.getText().toString());
            assertSame(a.fontManager.getTypeface(name), row.getTypeface());
            if (!name.equals("Kraskario")) other = i;
        }
        String chosen = (String) fonts.getItem(other);
        // Clicking the row stores the font in the static field and updates the label's text and
        // typeface.
        shadowOf(dialog).clickOnItem(other);
        assertEquals(chosen, SettingActivity.watermarkFont);
        assertEquals(chosen, font.getText().toString());
        assertSame(a.fontManager.getTypeface(chosen), font.getTypeface());
        assertNotSame(a.fontManager.getTypeface("Kraskario"), font.getTypeface());

        // The watermark colour opens at -6, the value freshProcess set.
        int picked = pickColor(a, R.id.selected_default_watermark_color, -6);
        assertEquals(picked, SettingActivity.watermarkColor);
        assertEquals(picked, background(a.findViewById(R.id.selected_default_watermark_color)));
    }

    @Test
    public void settingsSavedOnDestroyAndLoadedOnCreate() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SettingActivity.PREFS_NAME, 0);
        // This HW value is stored before the first launch, yet the activity still starts on SW
        // with the software button selected.
        prefs.edit().putInt(SettingActivity.KEY_ENCODER, EncoderType.HW.getValue()).commit();
        ActivityController<SettingActivity> c = launch();
        SettingActivity a = c.get();
        assertEquals(EncoderType.SW, SettingActivity.encoderType);
        assertTrue(a.findViewById(R.id.btn_set_software_default).isSelected());
        a.findViewById(R.id.btn_hardware_default).performClick();
        a.findViewById(R.id.btn_ellipse_shape_default).performClick();
        ((EditText) a.findViewById(R.id.edit_text_default_key_frame_length)).setText("60");
        ((EditText) a.findViewById(R.id.edit_text_default_name_watermark)).setText("Q");
        // Destroying the activity writes the current settings to the preferences, read back here
        // through their int and string keys.
        c.pause().stop().destroy();
        assertEquals(EncoderType.HW.getValue(), prefs.getInt(SettingActivity.KEY_ENCODER, -1));
        assertEquals(MaskShape.ELLIPSE.getValue(), prefs.getInt(SettingActivity.KEY_DEFAULT_SHAPE, -1));
        assertEquals(60, prefs.getInt(SettingActivity.KEY_KEYFRAME_LENGTH, -1));
        assertEquals("Q", prefs.getString(SettingActivity.KEY_WATERMARK_NAME, null));

        // Resetting the statics mimics a new process, so the values seen after the next launch can
        // only come from the preferences.
        freshProcess();
        a = launch().get();
        assertEquals(EncoderType.HW, SettingActivity.encoderType);
        assertTrue(a.findViewById(R.id.btn_hardware_default).isSelected());
        assertTrue(a.findViewById(R.id.btn_ellipse_shape_default).isSelected());
        assertEquals("60", ((EditText) a.findViewById(R.id.edit_text_default_key_frame_length)).getText().toString());
        assertEquals("Q", ((EditText) a.findViewById(R.id.edit_text_default_name_watermark)).getText().toString());
    }

    @Test
    public void lockedScreenShowsAdsAndPurchaseStaysUnpaid() throws Exception {
        SharedPreferences app = HomeActivity.getAppPreferences(RuntimeEnvironment.getApplication());
        SettingActivity a = launch().get();
        View lockEllipse = a.findViewById(R.id.back_lock_ellipse_default);
        View lockWatermark = a.findViewById(R.id.back_lock_watermark_default);
        ViewGroup ads = a.findViewById(R.id.bound_ads_setting_activity);
        // Without a license, lock overlays cover the ellipse shape and watermark options, and the
        // ad container holds one full-width AdView.
        assertEquals(View.VISIBLE, lockEllipse.getVisibility());
        assertEquals(View.VISIBLE, lockWatermark.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ads.getLayoutParams().width);

        // A tap on a locked option reaches its lock: the unlock flow answers and the choice stays.
        int toasts = ShadowToast.shownToastCount();
        // tap is used instead of performClick so each touch goes to whatever view is on top, here
        // the lock; the two taps must add exactly two toasts.
        tap(a, a.findViewById(R.id.btn_show_watermark_default));
        tap(a, a.findViewById(R.id.btn_ellipse_shape_default));
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(SettingActivity.hideWatermark);
        assertEquals(MaskShape.RECTANGLE, SettingActivity.defaultShape);
        assertFalse(LicenseUtils.isUnlocked(a));
        assertEquals(View.VISIBLE, lockEllipse.getVisibility());
        assertEquals(1, ads.getChildCount());

        // Four uses within fifteen minutes: the next start finds the limit reached and drops its ads.
        for (int i = 0; i < 500 && !app.contains("bwyswe"); i++) Thread.sleep(10);
        // The stored time is set 60000 ms before now, inside the window the comment above names,
        // and the count is set to 4.
        app.edit().putLong("bwwe", System.currentTimeMillis() - 60000).putInt("byree", 4).commit();
        a = launch().get();
        ads = a.findViewById(R.id.bound_ads_setting_activity);
        // Each round sleeps and then idles the looper so that both background work and posted work
        // can move forward; it stops once the container is empty and the flag is true, or after
        // about 5 s.
        for (int i = 0; i < 500 && !(ads.getChildCount() == 0 && app.getBoolean("bwyswe", false)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The container stays visible but empty, and the lock overlays remain in place.
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        assertTrue(app.getBoolean("bwyswe", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.back_lock_ellipse_default).getVisibility());
    }
}
