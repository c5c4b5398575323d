/*
 * Shows typewriter text and a fading-in logo while GStreamer and AppInitializer setup run on two
 * background threads, then opens HomeActivity. initDone and typingDone decide when the splash
 * ends. The typing listener finishes when the last character appears and initDone is already set.
 * markInitDone finishes when typing is already done. finish() runs the native O0OO0 at most once
 * through finishSplashOnce, which onDestroy also calls.
 */
package com.teltavel.facefilter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.prush.typedtextview.TypedTextView;
import license.LicenseUtils;
import com.teltavel.facefilter.setup.AppInitializer;

import org.freedesktop.gstreamer.GStreamer;

public class SplashActivity  extends AppCompatActivity {
    private final Handler handler =
            new Handler();

    ImageView logoImage;
    private boolean gstreamerFailed = false;
    private volatile boolean initDone = false, typingDone = false;
    private TypedTextView nameText;

    static {
        // The native libraries load when the class is first used, before any instance exists.
        // ORC_CODE is set, overwriting any earlier value, before GStreamer.init runs; a setenv
        // failure is only printed.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("native-lib");
        try {
            android.system.Os.setenv("ORC_CODE", "backup", true);
        } catch (android.system.ErrnoException e) {
            e.printStackTrace();
        }
    }

    private void initGStreamer() {
        try {
            GStreamer.init(this);
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            // This flag stops finish() from opening HomeActivity, so a failed init only closes the
            // splash.
            gstreamerFailed = true;
            finish();
        }
    }


    private void initConsent() {
        AppInitializer.init(getApplicationContext());
        // initDone is set here only when the license check reports locked. Otherwise only
        // markInitDone sets it.
        if (LicenseUtils.isUnlocked(getApplication())) {
            O0OOO(false);
        } else {
            O0OOO(true);
            initDone = true;
        }
    }



    private final TypedTextView.OnCharacterTypedListener typingListener =
            new TypedTextView.OnCharacterTypedListener() {
                private void finishActivity() {
                    finish();
                }
                @Override
                public void onCharacterTyped(char character, int index) {
                    // Matches only the final character: for "Thank You " (10 characters) that is
                    // index 9.
                    if (index == nameText.getText().length() - 1) {
                        typingDone = true;
                        AlphaAnimation anim = new AlphaAnimation(0, 1);
                        anim.setDuration(500);
                        runOnUiThread(() -> showLogo(anim));
                        if (initDone) {
                            Runnable finishRunnable = () -> finishActivityOnUi();
                            // The 500 ms delay equals the logo fade, so the logo is fully shown
                            // before the activity closes.
                            handler.postDelayed(finishRunnable, 500);
                        }
                    }
                }
                private void showLogo(AlphaAnimation anim) {
                    logoImage.startAnimation(anim);
                    logoImage.setVisibility(View.VISIBLE);
                }
                private void finishActivityOnUi() {
                    runOnUiThread(() -> finishActivity());
                }
            };


    @Keep
    private void Raltalio() {
        Thread markInitThread = new Thread(this::markInitDone);
        markInitThread.start();
    }

    boolean finishing = false;

    private void finishSplashOnce() {
        if (!finishing) {
            finishing = true;
            O0OO0();
        }
    }

    @Keep
    private native void O0OO0();


    @Keep
    private native void O0OOO(boolean val);

    @Override
    public void onBackPressed() {
    }

    /**
     * Called from a background thread. initDone and typingDone are volatile, as they are shared
     * across threads; finish() starts HomeActivity only on its first call.
     */
    private void markInitDone() {
        initDone = true;
        if (typingDone)
            runOnUiThread(this::finish);
    }

    @Override
    public void finish() {
        finishSplashOnce();
        // After the first super.finish(), isFinishing() is true. Later calls from typing or
        // markInitDone therefore do not open HomeActivity again.
        if (!gstreamerFailed && !isFinishing())
            startActivity(new Intent(this, HomeActivity.class));
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread gstreamerThread = new Thread(this::initGStreamer);
        gstreamerThread.start();
        Thread consentThread = new Thread(this::initConsent);
        consentThread.start();
        setContentView(R.layout.splash);
        nameText = findViewById(R.id.name_dr_plague);
        nameText.setOnCharacterTypedListener(typingListener);
        Typeface tf = ResourcesCompat.getFont(this, R.font.tox_typewriter);
        nameText.setTypeface(tf);
        logoImage = findViewById(R.id.dr_plague_image);


        if (LicenseUtils.isUnlocked(getApplicationContext())) {
            nameText.setTypedText("Thank You ");
        }


    }

    @Override
    public void onDestroy() {
        // Runs the native call even when the activity is destroyed without finish(); the finishing
        // flag keeps it to one call.
        finishSplashOnce();
        super.onDestroy();
    }
}
