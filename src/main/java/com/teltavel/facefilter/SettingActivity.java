/*
 * Shows and edits the app-wide defaults for face masks, face analysis, keyframes, encoding and the
 * watermark, which are kept in public static fields. loadPreferences fills those fields from a
 * private SharedPreferences file, and savePreferences writes them back from onDestroy. onCreate
 * loads the values, binds views and listeners, runs a staggered fade-in, and then either applies
 * the unlocked state or prepares a banner ad; refreshViews then pushes the static values into the
 * widgets. Each click handler or text watcher changes one static field and refreshes its matching
 * buttons, so the selection follows the fields. A banner is added only after the ad container's
 * first layout, and it is removed when a background check finds the ad-free flag set.
 */
package com.teltavel.facefilter;

import fonts.FontManager;

import license.LicenseUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnticipateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.teltavel.facefilter.utils.SessionState;
import com.teltavel.facefilter.utils.UsageLimiter;

import androidx.annotation.NonNull;

import team.uptech.motionviews.ui.FontAdapter;
import team.uptech.motionviews.widget.entity.MaskEntity.ColorMode;
import team.uptech.motionviews.widget.entity.MaskEntity.MaskShape;

import raltalio.player.FaceVideoAnalyzer;
import raltalio.player.PlayerSaveData;

import java.util.List;

/**
 * The defaults are static, so they outlive any single instance of this activity and stay in memory
 * for the whole process; they are public so code outside the activity can read them.
 */
public class SettingActivity extends AppCompatActivity {


    /**
     * Name of the private preferences file that both onCreate and onDestroy open.
     */
    public static final String PREFS_NAME = "dkdjooo";

    /**
     * Each key pairs with one static field in loadPreferences and savePreferences, so renaming a
     * key loses the stored value and the field keeps whatever it already holds.
     */
    public static final String KEY_DEFAULT_PIXEL_RATE = "asdf123";
    public static final String KEY_DEFAULT_INTENSITY = "vxvbbnv";
    public static final String KEY_DEFAULT_SHAPE = "fjkgkghj";
    public static final String KEY_DEFAULT_COLOR_MODE = "iutrut";
    public static final String KEY_DEFAULT_COLOR = "uyrrew";
    public static final String KEY_WATERMARK_NAME = "opiiovc";
    public static final String KEY_WATERMARK_FONT = "bmnfgh";
    public static final String KEY_WATERMARK_COLOR = "qweqwe";
    public static final String KEY_HIDE_WATERMARK = "asdzxcmbn";
    public static final String KEY_ANALYSIS_MODE = "mbnghjtuy";
    public static final String KEY_BACKEND = "cxvcdfszxc";
    public static final String KEY_KEYFRAME_LENGTH = "qewyuiff";
    public static final String KEY_ENCODER = "sdfsdbbz";
    public static final String KEY_FIRST_RUN = "sdfssdz";


    /**
     * Built-in defaults, in use until loadPreferences replaces them; each one is also the fallback
     * passed to its getter, so a missing key keeps the value already in memory.
     */
    public static int defaultPixelRate = 4;
    public static int defaultIntensity = 20;
    public static MaskShape defaultShape = MaskShape.RECTANGLE;
    public static ColorMode defaultColorMode = ColorMode.AVERAGE_COLOR;
    public static int defaultColor = Color.WHITE;
    public static String watermarkName = "TeltaVel";
    public static String watermarkFont = "Kraskario";
    public static int watermarkColor = -6;
    public static boolean hideWatermark = false;
    public static FaceVideoAnalyzer.AnalysisMode analysisMode = FaceVideoAnalyzer.AnalysisMode.CHAOTIC;
    public static FaceVideoAnalyzer.Backend backend = FaceVideoAnalyzer.Backend.CPU;
    public static int keyframeLength = 120;
    public static PlayerSaveData.EncoderType encoderType = PlayerSaveData.EncoderType.SW;
    /**
     * Starts true in a fresh process; loadPreferences overwrites it from storage and always leaves
     * it false.
     */
    public static boolean firstRun = true;
    /**
     * The scale defaults have no preference key, so they are neither loaded nor saved here.
     */
    public static float defaultScaleX = 1.0f;
    public static float defaultScaleY = 1.0f;


    /**
     * Records which card layout is applied, so showCustomColorCard and hideCustomColorCard animate
     * only when the layout really changes.
     */
    boolean customColorCardShown = false;
    View colorPreview, btnAverageColor, btnCustomColor, btnRandomColor, btnBlackWhite, btnGaussianBlur, btnMedianBlur;
    ConstraintLayout cardLayout;
    EditText pixelRateInput;
    TextView pixelRateLabel;
    /**
     * When true, the shared number field edits defaultIntensity instead of defaultPixelRate;
     * refreshPixelRateField sets it from the current color mode.
     */
    boolean usingIntensity = false;
    View btnEllipseShape, btnRectShape, lockEllipseButton;
    View btnSerene, btnModerate, btnChaotic;
    View btnCpu, btnOpenCl, btnOpenClFp16, btnVulkan;
    EditText keyframeLengthInput;
    View btnHardwareEncoder, btnSoftwareEncoder;
    View btnHideWatermark, btnShowWatermark;
    TextView watermarkFontLabel;
    FontManager fontManager;
    View watermarkColorView;
    EditText watermarkNameInput;
    View lockWatermarkButton;

    /**
     * Only one unlock task is kept; startUnlockTask releases the previous one before it builds a
     * new one.
     */
    private BackgroundTask backgroundTask = null;
    /**
     * Created on the first message and reused, so each new message replaces the text of the last
     * one instead of queueing a new toast.
     */
    private Toast toast = null;
    /**
     * Non-null only while a banner is attached; showAds tests it for null so it never adds a
     * second banner.
     */
    private AdView adView = null;
    /**
     * Written by worker threads from onStart and from ad clicks, and read by showAds and onStart
     * to skip creating a banner or starting another check.
     */
    private boolean adFree = false;
    /**
     * Becomes true on the ad container's first global layout; until then showAds does nothing.
     */
    private boolean adLayoutReady = false;


    /**
     * Both lock buttons start the same unlock flow.
     */
    private void onLockEllipseClicked(View v) {
        startUnlockTask();
    }

    private void onLockWatermarkClicked(View v) {
        startUnlockTask();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Sets the unit id on the adView that showAds has just created, installs a listener that
     * widens the container once an ad loads, and then sends the request.
     */
    private void loadAd() {
        adView.setAdUnitId(DonateActivity.resolveString(32434));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {

            // Gives the container full width and wrap-content height so it can take the size of
            // the loaded adaptive banner.
            private void expandAdArea() {
                ViewGroup adsArea = findViewById(R.id.bound_ads_setting_activity);

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adsArea.getLayoutParams();

                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                adsArea.setLayoutParams(layoutParams);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                // The layout change is posted through runOnUiThread, so the container is resized
                // only on the UI thread.
                runOnUiThread(this::expandAdArea);
            }

            @Override
            public void onAdOpened() {
            }
        });
        adView.loadAd(adRequest);
    }


    /**
     * Pushes every static value into its widget and depends on bindViews and the FontManager being
     * set up first. Calling setText on the number and name fields fires their watchers, which
     * parse the same value back into the fields.
     */
    private void refreshViews() {
        refreshColorSelection();
        refreshDefaultColor();
        // refreshColorSelection has already run this, and running it again sets the same label and
        // text.
        refreshPixelRateField();
        refreshShapeSelection();
        refreshBackendSelection();
        refreshAnalysisSelection();
        refreshKeyframeLength();
        refreshEncoderSelection();
        refreshWatermarkSelection();
        refreshWatermarkColor();
        refreshFontLabel();
        refreshWatermarkName();
    }


    /**
     * Reads each key with the current field as the fallback, and turns enum ints back into values
     * through their fromValue lookups. On the first run it also stores false for the first-run
     * flag using apply, which updates the in-memory preferences at once and writes to disk later.
     */
    static void loadPreferences(Context context, SharedPreferences prefs) {

        defaultPixelRate = prefs.getInt(KEY_DEFAULT_PIXEL_RATE, defaultPixelRate);
        defaultIntensity = prefs.getInt(KEY_DEFAULT_INTENSITY, defaultIntensity);
        int shapeId = prefs.getInt(KEY_DEFAULT_SHAPE, defaultShape.getValue());
        defaultShape = MaskShape.fromValue(shapeId);
        int colorModeId = prefs.getInt(KEY_DEFAULT_COLOR_MODE, defaultColorMode.getValue());
        defaultColorMode = ColorMode.fromValue(colorModeId);
        defaultColor = prefs.getInt(KEY_DEFAULT_COLOR, defaultColor);
        watermarkName = prefs.getString(KEY_WATERMARK_NAME, watermarkName);
        watermarkFont = prefs.getString(KEY_WATERMARK_FONT, watermarkFont);
        watermarkColor = prefs.getInt(KEY_WATERMARK_COLOR, watermarkColor);
        hideWatermark = prefs.getBoolean(KEY_HIDE_WATERMARK, hideWatermark);
        int analysisId = prefs.getInt(KEY_ANALYSIS_MODE, analysisMode.getValue());
        analysisMode = FaceVideoAnalyzer.AnalysisMode.fromValue(analysisId);

        firstRun = prefs.getBoolean(KEY_FIRST_RUN, firstRun);
        // True when the key is absent, because the field starts true in a new process, or when a
        // stored true is read.
        if (firstRun) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_RUN, false);
            editor.apply();
        }

        int backendId = prefs.getInt(KEY_BACKEND, backend.getValue());
        backend = FaceVideoAnalyzer.Backend.fromValue(backendId);
        keyframeLength = prefs.getInt(KEY_KEYFRAME_LENGTH, keyframeLength);
        // On the first run the stored encoder is ignored and software encoding is used
        encoderType = firstRun ? PlayerSaveData.EncoderType.SW : PlayerSaveData.EncoderType.fromValue(prefs.getInt(KEY_ENCODER, encoderType.getValue()));
        // Cleared once the first-run case is handled, matching the false value just stored.
        firstRun = false;
    }

    /**
     * Releases any earlier task, then builds a new one whose callback records unlock state 1 on
     * success and shows messages in one reused toast. launch comes last, so the callback is in
     * place before the task starts.
     */
    private void startUnlockTask() {
        if (backgroundTask != null) {
            backgroundTask.release();
        }
        backgroundTask = new BackgroundTask(this, new BackgroundTask.Callback() {
            @Override
            public void onSuccess() {
                // The unlock state is stored through the application context before the views are
                // changed.
                LicenseUtils.setUnlockState(1, getApplicationContext());
                // runOnUiThread runs the call at once when already on the UI thread and queues it
                // otherwise, so onUnlocked touches views only on the UI thread.
                runOnUiThread(this::applyUnlock);
            }



            private void applyUnlock() {
                onUnlocked();
            }

            @Override
            public Activity getActivity() {
                // Gives the task this outer activity instance, not the anonymous callback.
                return SettingActivity.this;
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onMessage(String v) {
                // Messages are posted to the UI thread before the toast is touched.
                runOnUiThread(() -> showToast(v));
            }


            private void showToast(String message) {
                // The first message creates the toast; later messages only call setText on it.
                if (toast == null) {
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                }
                toast.setText(message);
                toast.show();
            }
        });
        backgroundTask.launch();
    }


    /**
     * Writes every persisted field under its key, with enums stored as their int values, and
     * commits asynchronously with apply. firstRun and the scale defaults are not written here.
     */
    static void savePreferences(SharedPreferences.Editor editor) {
        editor.putInt(KEY_DEFAULT_PIXEL_RATE, defaultPixelRate);
        editor.putInt(KEY_DEFAULT_INTENSITY, defaultIntensity);
        editor.putInt(KEY_DEFAULT_SHAPE, defaultShape.getValue());
        editor.putInt(KEY_DEFAULT_COLOR_MODE, defaultColorMode.getValue());
        editor.putInt(KEY_DEFAULT_COLOR, defaultColor);
        editor.putString(KEY_WATERMARK_NAME, watermarkName);
        editor.putString(KEY_WATERMARK_FONT, watermarkFont);
        editor.putInt(KEY_WATERMARK_COLOR, watermarkColor);
        editor.putBoolean(KEY_HIDE_WATERMARK, hideWatermark);
        editor.putInt(KEY_ANALYSIS_MODE, analysisMode.getValue());
        editor.putInt(KEY_BACKEND, backend.getValue());
        editor.putInt(KEY_KEYFRAME_LENGTH, keyframeLength);
        editor.putInt(KEY_ENCODER, encoderType.getValue());
        editor.apply();
    }


    /**
     * Must run after bindViews, because each line dereferences a bound view and a missing id would
     * throw here.
     */
    private void bindListeners() {
        colorPreview.setOnClickListener(colorPickerListener);
        btnAverageColor.setOnClickListener(averageColorListener);
        btnCustomColor.setOnClickListener(customColorListener);
        btnRandomColor.setOnClickListener(randomColorListener);
        btnBlackWhite.setOnClickListener(blackWhiteListener);
        btnGaussianBlur.setOnClickListener(gaussianBlurListener);
        btnMedianBlur.setOnClickListener(medianBlurListener);
        pixelRateInput.addTextChangedListener(pixelRateWatcher);
        btnEllipseShape.setOnClickListener(ellipseListener);
        btnRectShape.setOnClickListener(rectListener);
        btnSerene.setOnClickListener(sereneListener);
        btnModerate.setOnClickListener(moderateListener);
        btnChaotic.setOnClickListener(chaoticListener);
        btnCpu.setOnClickListener(cpuListener);
        btnOpenCl.setOnClickListener(openClListener);
        btnOpenClFp16.setOnClickListener(openClFp16Listener);
        btnVulkan.setOnClickListener(vulkanListener);
        keyframeLengthInput.addTextChangedListener(keyframeLengthWatcher);
        btnSoftwareEncoder.setOnClickListener(softwareListener);
        btnHardwareEncoder.setOnClickListener(hardwareListener);
        btnHideWatermark.setOnClickListener(this::onHideWatermarkClicked);
        btnShowWatermark.setOnClickListener(this::onShowWatermarkClicked);
        watermarkNameInput.addTextChangedListener(watermarkNameWatcher);
        watermarkFontLabel.setOnClickListener(fontPickListener);
        watermarkColorView.setOnClickListener(watermarkColorListener);
        lockEllipseButton.setOnClickListener(this::onLockEllipseClicked);
        lockWatermarkButton.setOnClickListener(this::onLockWatermarkClicked);
        // The back button is looked up here and not kept in a field.
        findViewById(R.id.back_from_setting_activity).setOnClickListener(this::onBackClicked);
    }


    /**
     * Does nothing until the container has been laid out and while a banner already exists, so the
     * call from onCreate is a no-op and the real work starts from the layout listener. When adFree
     * is set, only the container is shown and no banner is created.
     */
    private void showAds() {
        if (adView == null && adLayoutReady) {
            ViewGroup adsArea = findViewById(R.id.bound_ads_setting_activity);

            if (!adFree) {
                adView = new AdView(this);
                // The banner is sized from the current window width before it joins the container.
                AdSize adSize = createAdSize();
                adView.setAdSize(adSize);
                adsArea.addView(adView);

                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClicked() {
                        // The preference check runs on a new thread, and the click is still passed
                        // on to the base listener.
                        new Thread(this::checkAdFreeStatus).start();
                        super.onAdClicked();
                    }

                    private void checkAdFreeStatus() {
                        SharedPreferences prefs = HomeActivity.getAppPreferences(getApplicationContext());
                        // Records a usage with true and then reads the ad-free flag from the same
                        // preferences.
                        UsageLimiter.recordUsage(prefs, true);
                        adFree = prefs.getBoolean("bwyswe", false);

                        if (adFree) {
                            // This runs on the worker thread, so the views are removed through the
                            // UI thread.
                            removeAdsOnUiThread();
                        }
                    }

                });

                // loadAd installs its own listener on this adView.
                loadAd();
            }
            adsArea.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fades in ten sections, each lasting 400 ms, with start offsets growing by 100 ms from 0 to
     * 900; the last one finishes at 1300 ms.
     */
    private void animateIntro() {
        fadeIn(findViewById(R.id.bound_bound_title_default_values_mask), 400, 0);
        fadeIn(findViewById(R.id.include_facetrack_default_card), 400, 100);
        fadeIn(findViewById(R.id.bound_title_default_value_facetrack), 400, 200);
        fadeIn(findViewById(R.id.bound_default_values_facetrack), 400, 300);
        fadeIn(findViewById(R.id.bound_title_default_value_keyframe), 400, 400);
        fadeIn(findViewById(R.id.bound_default_values_keyframe), 400, 500);
        fadeIn(findViewById(R.id.bound_title_default_value_encoder), 400, 600);
        fadeIn(findViewById(R.id.bound_default_values_encoder), 400, 700);
        fadeIn(findViewById(R.id.bound_title_default_value_watermark), 400, 800);
        fadeIn(findViewById(R.id.bound_default_values_watermark), 400, 900);
    }

    /**
     * The flag stops the same transition from running twice; after the layout switch, the preview
     * is painted with defaultColor.
     */
    private void showCustomColorCard() {
        if (!customColorCardShown) {
            customColorCardShown = true;
            switchCardLayout(cardLayout, R.layout.filter_settings_default_card_custom_color);
            refreshDefaultColor();
        }
    }

    /**
     * Hides both lock buttons and removes the whole ad area, including its visibility.
     */
    private void onUnlocked() {
        lockWatermarkButton.setVisibility(View.GONE);
        lockEllipseButton.setVisibility(View.GONE);
        hideAdViews();
    }

    /**
     * Loads the constraints from the given layout resource and applies them inside a delayed
     * ChangeBounds transition, so the children move to their new bounds over 350 ms with an
     * anticipate curve. Only children whose ids match the layout are affected.
     */
    private void switchCardLayout(ConstraintLayout target, int layoutId) {
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(this, layoutId);
        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setInterpolator(new AnticipateInterpolator(1.0f));
        changeBounds.setDuration(350);
        TransitionManager.beginDelayedTransition(target, changeBounds);
        constraintSet.applyTo(target);
    }

 
    /**
     * Selects the one button that matches the mode, shows or hides the custom-color card, and
     * refreshes the number field. A mode value above 6 is reset to AVERAGE_COLOR, and the buttons
     * are not marked on that pass. For example, a stored value of 7 becomes AVERAGE_COLOR, hides
     * the card and shows the pixel rate.
     */
    private void refreshColorSelection() {
        int colorModeId = defaultColorMode.getValue();

        if (colorModeId > 6) {
            defaultColorMode = ColorMode.AVERAGE_COLOR;
            refreshShapeSelection();
        } else {
            btnAverageColor.setSelected(ColorMode.AVERAGE_COLOR.getValue() == colorModeId);
            btnCustomColor.setSelected(ColorMode.CUSTOM_COLOR.getValue() == colorModeId);
            btnRandomColor.setSelected(ColorMode.RANDOM_COLOR.getValue() == colorModeId);
            btnGaussianBlur.setSelected(ColorMode.GAUSSIAN_BLUR.getValue() == colorModeId);
            btnMedianBlur.setSelected(ColorMode.MEDIAN_BLUR.getValue() == colorModeId);
            btnBlackWhite.setSelected(ColorMode.BLACK_WHITE.getValue() == colorModeId);
        }

        // Reads defaultColorMode again, so it sees the reset value if one was made above.
        if (ColorMode.CUSTOM_COLOR.getValue() == defaultColorMode.getValue()) {
            showCustomColorCard();
        } else {
            hideCustomColorCard();
        }

        refreshPixelRateField();
    }

    /**
     * btnShowWatermark is selected when hideWatermark is true and btnHideWatermark when it is
     * false, matching what their click handlers set.
     */
    private void refreshWatermarkSelection() {
        btnShowWatermark.setSelected(hideWatermark);
        btnHideWatermark.setSelected(!hideWatermark);
    }


    /**
     * Compares by int value, not by enum identity.
     */
    private void refreshEncoderSelection() {
        btnSoftwareEncoder.setSelected(encoderType.getValue() == PlayerSaveData.EncoderType.SW.getValue());
        btnHardwareEncoder.setSelected(encoderType.getValue() == PlayerSaveData.EncoderType.HW.getValue());
    }

 
    /**
     * Converts the usable width from pixels to dp, because the adaptive banner API takes dp. For
     * example, 1080 px at density 2.625 gives 411 after truncation.
     */
    private AdSize createAdSize() {
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (getScreenWidth(this) / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
    }

    private void refreshBackendSelection() {
        btnCpu.setSelected(backend.getValue() == FaceVideoAnalyzer.Backend.CPU.getValue());
        btnOpenCl.setSelected(backend.getValue() == FaceVideoAnalyzer.Backend.OPENCL.getValue());
        btnOpenClFp16.setSelected(backend.getValue() == FaceVideoAnalyzer.Backend.OPENCL_FP16.getValue());
        btnVulkan.setSelected(backend.getValue() == FaceVideoAnalyzer.Backend.VULKAN.getValue());
    }

    /**
     * On API 30 and later, returns the window bounds width minus the left and right system-bar
     * insets, counting those insets even when the bars are hidden. Older versions return the
     * default display's widthPixels. For example, 2340 px bounds with a 126 px bar on the right
     * give 2214.
     */
    public static int getScreenWidth(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets windowInsets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width() - windowInsets.left - windowInsets.right;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        }
    }

    private void refreshAnalysisSelection() {
        btnSerene.setSelected(analysisMode.getValue() == FaceVideoAnalyzer.AnalysisMode.SERENE.getValue());
        btnModerate.setSelected(analysisMode.getValue() == FaceVideoAnalyzer.AnalysisMode.MODERATE.getValue());
        btnChaotic.setSelected(analysisMode.getValue() == FaceVideoAnalyzer.AnalysisMode.CHAOTIC.getValue());
    }

    /**
     * Unlike clearAdViews, this also hides the container itself.
     */
    private void hideAdViews() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        ViewGroup adsArea = findViewById(R.id.bound_ads_setting_activity);
        adsArea.removeAllViews();
        adsArea.setVisibility(View.GONE);
        // Setting adView to null lets showAds build a new banner if it passes its guard again.
        adView = null;
    }

    /**
     * The label is drawn in the font whose name it shows.
     */
    private void refreshFontLabel() {
        watermarkFontLabel.setTypeface(fontManager.getTypeface(watermarkFont));
        watermarkFontLabel.setText(watermarkFont);
    }

    /**
     * Switches back to the card layout without the custom-color section, only when the custom card
     * is currently shown.
     */
    private void hideCustomColorCard() {
        if (customColorCardShown) {
            customColorCardShown = false;
            switchCardLayout(cardLayout, R.layout.filter_settings_default_card_without_custom_color);
        }
    }

    private void refreshShapeSelection() {
        btnEllipseShape.setSelected(defaultShape.getValue() == MaskShape.ELLIPSE.getValue());
        btnRectShape.setSelected(defaultShape.getValue() == MaskShape.RECTANGLE.getValue());
    }

    /**
     * Callers run on worker threads, so the removal is posted to the UI thread.
     */
    private void removeAdsOnUiThread() {
        runOnUiThread(SettingActivity.this::clearAdViews);
    }

    /**
     * This setText fires watermarkNameWatcher, which stores the same string again.
     */
    private void refreshWatermarkName() {
        watermarkNameInput.setText(watermarkName);
    }

    /**
     * Must run after setContentView; every field below comes from the setting_activity layout or
     * the layouts it includes.
     */
    private void bindViews() {
        colorPreview = findViewById(R.id.selected_default_custom_color);
        cardLayout = findViewById(R.id.include_facetrack_default_card);
        btnAverageColor = findViewById(R.id.btn_mosaic_color_default);
        btnCustomColor = findViewById(R.id.btn_custom_color_default);
        btnRandomColor = findViewById(R.id.btn_random_color_default);
        btnBlackWhite = findViewById(R.id.btn_black_and_white_color_default);
        btnGaussianBlur = findViewById(R.id.btn_gaussian_color_default);
        btnMedianBlur = findViewById(R.id.btn_median_color_default);
        pixelRateInput = findViewById(R.id.edit_text_default_pixel_rate);
        pixelRateLabel = findViewById(R.id.text_default_pixelrate);
        btnEllipseShape = findViewById(R.id.btn_ellipse_shape_default);
        btnRectShape = findViewById(R.id.btn_set_rect_default);
        lockEllipseButton = findViewById(R.id.back_lock_ellipse_default);
        btnSerene = findViewById(R.id.btn_serene_default);
        btnModerate = findViewById(R.id.btn_set_moderate_default);
        btnChaotic = findViewById(R.id.btn_set_chaotic_default);
        btnCpu = findViewById(R.id.btn_cpu_default);
        btnOpenCl = findViewById(R.id.btn_set_opencl_default);
        btnOpenClFp16 = findViewById(R.id.btn_set_opencl_fp16_default);
        btnVulkan = findViewById(R.id.btn_set_vulkan_default);
        keyframeLengthInput = findViewById(R.id.edit_text_default_key_frame_length);
        btnHardwareEncoder = findViewById(R.id.btn_hardware_default);
        btnSoftwareEncoder = findViewById(R.id.btn_set_software_default);
        btnHideWatermark = findViewById(R.id.btn_hide_watermark_default);
        btnShowWatermark = findViewById(R.id.btn_show_watermark_default);
        watermarkFontLabel = findViewById(R.id.selected_default_watermark_font);
        watermarkNameInput = findViewById(R.id.edit_text_default_name_watermark);
        watermarkColorView = findViewById(R.id.selected_default_watermark_color);
        lockWatermarkButton = findViewById(R.id.back_lock_watermark_default);
    }


    /**
     * keyframeLengthWatcher parses this text back into keyframeLength.
     */
    private void refreshKeyframeLength() {
        keyframeLengthInput.setText(String.valueOf(keyframeLength));
    }

    /**
     * Removes the banner but leaves the container's visibility unchanged.
     */
    private void clearAdViews() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        ViewGroup adsArea = findViewById(R.id.bound_ads_setting_activity);
        adsArea.removeAllViews();
        adView = null;
    }



    private void refreshDefaultColor() {
        colorPreview.setBackgroundColor(defaultColor);
    }

    /**
     * refreshColorSelection then shows the custom-color card and keeps the number field as it is.
     */
    private void onCustomColorClicked(View v) {
        defaultColorMode = ColorMode.CUSTOM_COLOR;
        refreshColorSelection();
    }


    private void refreshWatermarkColor() {
        watermarkColorView.setBackgroundColor(watermarkColor);
    }


    /**
     * Stores the picked color, then repaints the preview through runOnUiThread.
     */
    private void onColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        defaultColor = selectedColor;
        runOnUiThread(SettingActivity.this::refreshDefaultColor);
    }

    /**
     * Chooses which value the shared field edits: the pixel rate for random, black-and-white and
     * average modes, the intensity for the other modes, and no change for custom, which keeps the
     * earlier label, text and usingIntensity. usingIntensity is set before setText because setText
     * fires pixelRateWatcher, which stores the text into the field that usingIntensity selects.
     * For example, going from average (rate 4) to Gaussian stores 20 back into defaultIntensity
     * and leaves the rate at 4.
     */
    private void refreshPixelRateField() {
        if (defaultColorMode.getValue() == ColorMode.RANDOM_COLOR.getValue() ||
                defaultColorMode.getValue() == ColorMode.BLACK_WHITE.getValue() ||
                defaultColorMode.getValue() == ColorMode.AVERAGE_COLOR.getValue()) {
            usingIntensity = false;
            pixelRateLabel.setText(getResources().getText(R.string.default_pixel_rate));
            pixelRateInput.setText(String.valueOf(defaultPixelRate));
        } else if (defaultColorMode.getValue() == ColorMode.CUSTOM_COLOR.getValue()) {
            // The custom color mode leaves the field unchanged
        } else {
            usingIntensity = true;
            pixelRateLabel.setText(getResources().getText(R.string.default_intensity));
            pixelRateInput.setText(String.valueOf(defaultIntensity));
        }
    }

    private static void onColorPickerCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Opens a circle color wheel with density 8 that starts at defaultColor; OK stores the chosen
     * color and Cancel changes nothing.
     */
    private void showColorPicker(View v) {
        ColorPickerView.WHEEL_TYPE mode = ColorPickerView.WHEEL_TYPE.CIRCLE;

        ColorPickerDialogBuilder.with(this, R.style.AlertDialogTheme)
                .setTitle(R.string.select_color)
                .initialColor(defaultColor)
                .wheelType(mode)
                .density(8)
                .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> onColorPicked(dialog, selectedColor, allColors))
                .setNegativeButton(R.string.cancel_en, (dialog, which) -> onColorPickerCancelled(dialog, which))
                .showLightnessSlider(false)
                .showLightnessSlider(false)
                .build()
                .show();
    }

    /**
     * Each shape, analysis, backend and encoder handler sets one static field and then refreshes
     * only its own button group.
     */
    private void onEllipseClicked(View v) {
        defaultShape = MaskShape.ELLIPSE;
        refreshShapeSelection();
    }

    private void onRectClicked(View v) {
        defaultShape = MaskShape.RECTANGLE;
        refreshShapeSelection();
    }

    private void onSereneClicked(View v) {
        analysisMode = FaceVideoAnalyzer.AnalysisMode.SERENE;
        refreshAnalysisSelection();
    }

    private void onModerateClicked(View v) {
        analysisMode = FaceVideoAnalyzer.AnalysisMode.MODERATE;
        refreshAnalysisSelection();
    }

    private void onChaoticClicked(View v) {
        analysisMode = FaceVideoAnalyzer.AnalysisMode.CHAOTIC;
        refreshAnalysisSelection();
    }

    private void onCpuClicked(View v) {
        backend = FaceVideoAnalyzer.Backend.CPU;
        refreshBackendSelection();
    }

    private void onOpenClClicked(View v) {
        backend = FaceVideoAnalyzer.Backend.OPENCL;
        refreshBackendSelection();
    }

    private void onOpenClFp16Clicked(View v) {
        backend = FaceVideoAnalyzer.Backend.OPENCL_FP16;
        refreshBackendSelection();
    }

    private void onVulkanClicked(View v) {
        backend = FaceVideoAnalyzer.Backend.VULKAN;
        refreshBackendSelection();
    }

    private void onSoftwareClicked(View v) {
        encoderType = PlayerSaveData.EncoderType.SW;
        refreshEncoderSelection();
    }

    private void onHardwareClicked(View v) {
        encoderType = PlayerSaveData.EncoderType.HW;
        refreshEncoderSelection();
    }

    /**
     * which indexes the same list that was given to the adapter, and the list elements are cast to
     * String.
     */
    private void onFontSelected(List availableFonts, DialogInterface dialog, int which) {
        watermarkFont = (String) availableFonts.get(which);
        refreshFontLabel();
    }

    /**
     * Each font row is built by FontAdapter with the shared fontManager.
     */
    private void showFontPicker(View v) {
        List fonts = fontManager.getFontNames();
        FontAdapter adapter = new FontAdapter(this, fonts, fontManager);
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_font)
                .setAdapter(adapter, (d, w) -> onFontSelected(fonts, d, w))
                .show();
    }

    /**
     * Stores the chosen watermark color, then repaints its swatch through runOnUiThread.
     */
    private void onWatermarkColorPicked(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        watermarkColor = selectedColor;
        runOnUiThread(SettingActivity.this::refreshWatermarkColor);
    }

    private static void onWatermarkColorCancelled(DialogInterface dialog, int which) {
    }


    /**
     * Works like showColorPicker but starts from watermarkColor and uses the builder's default for
     * the lightness slider.
     */
    private void showWatermarkColorPicker(View v) {
        ColorPickerView.WHEEL_TYPE mode = ColorPickerView.WHEEL_TYPE.CIRCLE;

        ColorPickerDialogBuilder.with(this, R.style.AlertDialogTheme)
                .setTitle(R.string.select_color)
                .initialColor(watermarkColor)
                .wheelType(mode)
                .density(8)
                .setPositiveButton(R.string.ok, (dialog, selectedColor, allColors) -> onWatermarkColorPicked(dialog, selectedColor, allColors))
                .setNegativeButton(R.string.cancel_en, (d, which) -> onWatermarkColorCancelled(d, which))
                .build()
                .show();
    }


    /**
     * These listener fields are set when the object is constructed, before onCreate, so
     * bindListeners can attach them; each lambda calls its handler only when clicked.
     */
    View.OnClickListener averageColorListener = v -> onAverageColorClicked(v);
    View.OnClickListener randomColorListener = v -> onRandomColorClicked(v);
    View.OnClickListener gaussianBlurListener = v -> onGaussianBlurClicked(v);
    View.OnClickListener medianBlurListener = v -> onMedianBlurClicked(v);
    View.OnClickListener blackWhiteListener = v -> onBlackWhiteClicked(v);
    View.OnClickListener customColorListener = v -> onCustomColorClicked(v);
    View.OnClickListener colorPickerListener = v -> showColorPicker(v);
    /**
     * Clamps the entered number to the range 1 to 99, then stores it as the pixel rate or the
     * intensity depending on usingIntensity.
     */
    TextWatcher pixelRateWatcher = new TextWatcher() {

        private final int minValue = 1;
        private final int maxValue = 99;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                int value = Integer.parseInt(s.toString());
                if (value < minValue) {
                    value = minValue;
                    // Replacing the text fires afterTextChanged again with the clamped value,
                    // which is in range, so the recursion stops there. For example, 150 becomes
                    // 99, and 0 or -5 becomes 1.
                    s.replace(0, s.length(), String.valueOf(minValue));
                } else if (value > maxValue) {
                    value = maxValue;
                    s.replace(0, s.length(), String.valueOf(maxValue));
                }
                // The value goes to whichever default the field is editing at that moment.
                if (!usingIntensity) {
                    defaultPixelRate = value;
                } else {
                    defaultIntensity = value;
                }
            } catch (NumberFormatException nfe) {
                // Empty or non-numeric text is logged and ignored, so the last valid value stays
                // in the field.
                nfe.printStackTrace();
            }
        }
    };
    View.OnClickListener ellipseListener = v -> onEllipseClicked(v);
    View.OnClickListener rectListener = v -> onRectClicked(v);
    View.OnClickListener sereneListener = v -> onSereneClicked(v);
    View.OnClickListener moderateListener = v -> onModerateClicked(v);
    View.OnClickListener chaoticListener = v -> onChaoticClicked(v);
    View.OnClickListener cpuListener = v -> onCpuClicked(v);
    View.OnClickListener openClListener = v -> onOpenClClicked(v);
    View.OnClickListener openClFp16Listener = v -> onOpenClFp16Clicked(v);
    View.OnClickListener vulkanListener = v -> onVulkanClicked(v);
    /**
     * Stores any text that parses as an int, with no range check, so 0 or a negative value is
     * accepted; empty or non-numeric text keeps the previous length.
     */
    TextWatcher keyframeLengthWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                keyframeLength = Integer.parseInt(s.toString());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
    };
    View.OnClickListener softwareListener = v -> onSoftwareClicked(v);
    View.OnClickListener hardwareListener = v -> onHardwareClicked(v);
    /**
     * Stores every edit directly, including an empty name.
     */
    TextWatcher watermarkNameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                watermarkName = s.toString();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
    };
    View.OnClickListener fontPickListener = v -> showFontPicker(v);
    View.OnClickListener watermarkColorListener = v -> showWatermarkColorPicker(v);

    /**
     * Each color-mode handler sets the mode and lets refreshColorSelection update the buttons, the
     * card and the number field together.
     */
    private void onAverageColorClicked(View view) {

        defaultColorMode = ColorMode.AVERAGE_COLOR;
        refreshColorSelection();
    }

    private void onRandomColorClicked(View view) {

        defaultColorMode = ColorMode.RANDOM_COLOR;
        refreshColorSelection();
    }

    private void onGaussianBlurClicked(View view) {

        defaultColorMode = ColorMode.GAUSSIAN_BLUR;
        refreshColorSelection();
    }

    private void onMedianBlurClicked(View view) {

        defaultColorMode = ColorMode.MEDIAN_BLUR;
        refreshColorSelection();
    }

    private void onBlackWhiteClicked(View view) {

        defaultColorMode = ColorMode.BLACK_WHITE;
        refreshColorSelection();
    }


    /**
     * Runs on a worker thread started from onStart: records a usage with false, reads the ad-free
     * flag, and removes the banner through the UI thread if the flag is set.
     */
    private void loadAdFlag() {
        SharedPreferences prefs = HomeActivity.getAppPreferences(getApplicationContext());
        UsageLimiter.recordUsage(prefs, false);
        adFree = prefs.getBoolean("bwyswe", false);
        if (adFree) {
            removeAdsOnUiThread();
        }
    }


    /**
     * Sets hideWatermark to false, the value that makes refreshWatermarkSelection select this
     * button.
     */
    private void onHideWatermarkClicked(View view) {
        hideWatermark = false;
        refreshWatermarkSelection();
    }

 
    /**
     * Sets hideWatermark to true, the value that makes refreshWatermarkSelection select
     * btnShowWatermark.
     */
    private void onShowWatermarkClicked(View view) {
        hideWatermark = true;
        refreshWatermarkSelection();
    }


    /**
     * Makes the view visible and runs an alpha animation from 0 to 1 that lasts duration ms and
     * starts startTime ms after it is launched.
     */
    void fadeIn(View view, long duration, long startTime) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(duration);
        anim.setStartOffset(startTime);
        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
    }


    /**
     * The order matters: the preferences are loaded before any refresh, the views are bound before
     * the listeners and refreshes, and the FontManager is created before refreshViews reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        SharedPreferences localSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Restores the three values that onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            com.almeros.android.multitouch.dRplague1_2.o = savedInstanceState.getBoolean("chv", false);
            SessionState.sessionId = savedInstanceState.getString("vmn");
            SessionState.sessionLabel = savedInstanceState.getString("jkli");
        }


        loadPreferences(getApplicationContext(), localSettings);
        bindViews();
        // refreshFontLabel uses the FontManager, so it has to exist before refreshViews runs.
        fontManager = new FontManager(getResources());
        bindListeners();
        animateIntro();

        // When the license is unlocked and the restored flag is set, the lock buttons and the ad
        // area are removed. Otherwise showAds is called, but it does nothing until the first
        // layout.
        if (LicenseUtils.isUnlocked(getApplicationContext())
                && com.almeros.android.multitouch.dRplague1_2.o) {
            onUnlocked();
        } else {
            showAds();
        }

        // Runs after the unlock or ad branch, so the widgets show the loaded values whichever
        // branch ran.
        refreshViews();

        // Ads are set up once the ads container has been laid out
        View adsContainer = findViewById(R.id.bound_ads_setting_activity);
        // The listener is never removed and fires on every layout pass, but adLayoutReady lets it
        // act only once.
        adsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The same flag checked above also blocks ads here.
                if (!adLayoutReady && !com.almeros.android.multitouch.dRplague1_2.o) {
                    adLayoutReady = true;
                    showAds();
                }
            }
        });

    }

   
    /**
     * The settings are saved only here, before the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        SharedPreferences localSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localSettings.edit();
        savePreferences(editor);
        super.onDestroy();
    }


    /**
     * Saves the same three values under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("chv", com.almeros.android.multitouch.dRplague1_2.o);
        savedInstanceState.putString("vmn", SessionState.sessionId);
        savedInstanceState.putString("jkli", SessionState.sessionLabel);
    }

    /**
     * Each start while adFree is false launches a new thread that reads the flag again; once the
     * flag is true, no more threads are started.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!adFree) {
            new Thread(SettingActivity.this::loadAdFlag).start();
        }
    }
}
