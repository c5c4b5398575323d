/*
 * Shows an about screen with a logo, three text lines, two decorative rings and buttons that open
 * social and web pages. On creation it restores some static state from the saved Bundle, binds the
 * views, attaches click listeners and starts a chain of animations. Both rings fly in first. When
 * the left ring lands, the logo, the text lines and then the content layout fade in one after
 * another, and both rings then spin without end. Each button sends an ACTION_VIEW intent. On API
 * 29 and up, the content layout's bottom margin follows the window insets.
 */
package com.teltavel.facefilter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.almeros.android.multitouch.dRplague1_2;
import com.teltavel.facefilter.utils.PlatformUtils;
import com.teltavel.facefilter.utils.SessionState;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class InfoActivity extends AppCompatActivity {

    private ImageButton twitterButton;
    private ImageButton youtubeButton;
    private ImageButton telegramButton;
    private ImageButton instagramButton;
    private ConstraintLayout contentLayout;

    private ImageView logoImage;
    private TextView textLine1;
    private TextView textLine2;
    private TextView textLine3;
    private View leftRing;
    private View rightRing;

    /**
     * Each listener is built once per activity instance from a method reference, so the same
     * object is reused every time setClickListeners runs.
     */
    private final View.OnClickListener instagramClickListener = this::onInstagramClicked;
    private final View.OnClickListener telegramClickListener = this::onTelegramClicked;
    private final View.OnClickListener youtubeClickListener = this::onYoutubeClicked;
    private final View.OnClickListener twitterClickListener = this::onTwitterClicked;
    private final View.OnClickListener websiteClickListener = this::onWebsiteClicked;

    // Kept under this name for lookup by name
    @Keep
    private static String O00OO0O() {
        return dRplague1_2.class.getName();
    }

    // Kept under this name for lookup by name
    @Keep
    private static boolean O0O0O0O(String path) {
        return new File(path).exists();
    }

    // Kept under this name for lookup by name
    @Keep
    private static String O0OOO0O() {
        // getFields returns only public fields, including inherited ones, in no set order, so when
        // several boolean fields exist the one returned is not fixed.
        for (Field field : dRplague1_2.class.getFields()) {
            if (field.getType().equals(boolean.class) &&
                    Modifier.isPublic(field.getModifiers())) {
                return field.getName();
            }
        }
        // Returns null when the class has no public boolean field.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore instance state
        if (savedInstanceState != null) {
            // Static fields do not survive a process restart, but the Bundle does, so these values
            // are read back before any view is built. Missing keys give false for the boolean and
            // null for the strings.
            dRplague1_2.o = savedInstanceState.getBoolean("yyy", false);
            SessionState.sessionId = savedInstanceState.getString("ewq");
            SessionState.sessionLabel = savedInstanceState.getString("tui");
        }
        // The layout must be set before bindViews, or every findViewById returns null and
        // setClickListeners fails.
        setContentView(R.layout.activity_info);

        bindViews();
        setClickListeners();
        // Animations start right after binding, so the intro plays on every creation, including
        // after a rotation.
        startAnimations();

        // The insets listener is only installed on API 29 and up, so older versions keep the
        // layout's own bottom margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConstraintLayout contentRoot =  findViewById(R.id.content_layout);
            ViewCompat.setOnApplyWindowInsetsListener(contentRoot, InfoActivity::applyBottomInset);
            ViewCompat.requestApplyInsets(contentRoot);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade pair replaces the default transition for this
        // closing activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void setClickListeners() {
        twitterButton.setOnClickListener(twitterClickListener);
        youtubeButton.setOnClickListener(youtubeClickListener);
        telegramButton.setOnClickListener(telegramClickListener);
        instagramButton.setOnClickListener(instagramClickListener);
        logoImage.setOnClickListener(websiteClickListener);
    }

    private void bindViews() {
        twitterButton = findViewById(R.id.twitter_button);
        youtubeButton = findViewById(R.id.youtube_button);
        telegramButton = findViewById(R.id.telegram_button);
        instagramButton = findViewById(R.id.instagram_button);
        contentLayout = findViewById(R.id.content_layout);
        logoImage = findViewById(R.id.logo_image);
        textLine1 = findViewById(R.id.text_line1);
        textLine2 = findViewById(R.id.text_line2);
        leftRing = findViewById(R.id.left_ring);
        rightRing = findViewById(R.id.right_ring);
        textLine3 = findViewById(R.id.text_line3);
    }

    private void onWebsiteClicked(View view) {
        openWebsite();
    }

    private void onTwitterClicked(View view) {
        openTwitter();
    }

    private void onYoutubeClicked(View view) {
        openYoutube();
    }

    private void onTelegramClicked(View view) {
        openTelegram();
    }

    private void onInstagramClicked(View view) {
        openInstagram();
    }

    private void startAnimations() {
        // Passing true makes the translate and the rotate share one interpolator. The set ends
        // when its longer child ends, which is the 2500 ms rotate.
        AnimationSet animSet = new AnimationSet(true);

        // Offsets are fractions of the ring's own size: it starts 1.25 widths to the right and
        // 0.25 heights up, then slides to its laid-out spot in 1500 ms.
        Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.25f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -0.25f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(1500);

        // The ring turns from 50 degrees back to 0 about its centre while it slides, and keeps
        // turning for another 1000 ms after the slide stops.
        Animation rotate = new RotateAnimation(
                50.0f, 0.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2500);

        animSet.addAnimation(translate);
        animSet.addAnimation(rotate);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The endless spin pivots at 40% across and 60% down the ring, so the ring wobbles
                // instead of turning in place. A repeat count of -1 repeats forever, one full turn
                // every 40 s at constant speed.
                Animation rotateAnim = new RotateAnimation(
                        0.0f, -360.0f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.4f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.6f);

                rotateAnim.setDuration(40000);
                rotateAnim.setInterpolator(InfoActivity.this, android.R.anim.linear_interpolator);
                rotateAnim.setRepeatCount(Animation.INFINITE);

                leftRing.startAnimation(rotateAnim);
                // logo
                {
                    Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnim.setDuration(200);
                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // line 2
                            Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                            alphaAnim.setDuration(200);
                            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // line 3
                                    Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                                    alphaAnim.setDuration(500);
                                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // content layout
                                            Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                                            alphaAnim.setDuration(500);
                                            contentLayout.startAnimation(alphaAnim);
                                            contentLayout.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    // Visibility is set right after the fade starts, so the line
                                    // first appears at alpha 0 instead of flashing fully drawn.
                                    textLine3.startAnimation(alphaAnim);
                                    textLine3.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            textLine2.startAnimation(alphaAnim);
                            // line 1
                            Animation lineOneAnim = new AlphaAnimation(0.0f, 1.0f);
                            lineOneAnim.setDuration(200);
                            textLine1.startAnimation(lineOneAnim);

                            textLine2.setVisibility(View.VISIBLE);
                            textLine1.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    logoImage.startAnimation(alphaAnim);
                    logoImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AnimationSet rotateSet = new AnimationSet(true);

        // This start is given as a fraction of the parent: half the parent's width to the left and
        // half its height up. The end is the ring's own laid-out spot.
        translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(1500);

        // The ring turns through the last 60 degrees, from 300 to 360, which ends at the same
        // angle as 0.
        rotate = new RotateAnimation(
                300.0f, 360.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2500);

        rotateSet.addAnimation(translate);
        rotateSet.addAnimation(rotate);

        rotateSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The pivot sits at half the width and 0.71132 of the height. The right ring spins
                // the opposite way to the left one, one turn every 50 s.
                Animation rotateAnim = new RotateAnimation(
                        0.0f, 360.0f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.71132f);
                rotateAnim.setDuration(50000);
                rotateAnim.setInterpolator(InfoActivity.this, android.R.anim.linear_interpolator);
                rotateAnim.setRepeatCount(Animation.INFINITE);

                rightRing.startAnimation(rotateAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Both sets start together, but only the left ring's set drives the logo and text fades.
        leftRing.startAnimation(animSet);
        rightRing.startAnimation(rotateSet);
    }

    private void openWebsite() {
        openUrl("https://www.sampleapp.example");
    }

    private void openTwitter() {
        // Both branches send ACTION_VIEW. When PlatformUtils reports the app package, the https
        // link goes straight to startActivity, so the system may hand it to that app; otherwise
        // openUrl sends a plain http link.
        if (PlatformUtils.isPackageInstalled(getApplicationContext(), "com.twitter.android")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/sampleapp/")));
        } else {
            openUrl("http://www.twitter.com/sampleapp");
        }
    }

    private void openYoutube() {
        // Here both branches open the same https address; only the path they take to startActivity
        // differs.
        if (PlatformUtils.isPackageInstalled(getApplicationContext(), "com.google.android.youtube")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000")));
        } else {
            openUrl("https://www.youtube.com/channel/UC0000000000000000000000");
        }
    }

    private void openInstagram() {
        if (PlatformUtils.isPackageInstalled(getApplicationContext(), "com.instagram.android")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sampleapp/")));
        } else {
            openUrl("http://www.instagram.com/sampleapp");
        }
    }

    private void openTelegram() {
        if (PlatformUtils.isPackageInstalled(getApplicationContext(), "org.telegram.messenger")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/sampleapp")));
        } else {
            openUrl("https://telegram.me/sampleapp");
        }
    }

    private void onPlaceholder() {
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException when nothing on the device can handle the
        // link.
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onCreate reads back.
        outState.putBoolean("yyy", dRplague1_2.o);
        outState.putString("ewq", SessionState.sessionId);
        outState.putString("tui", SessionState.sessionLabel);
    }

    private static WindowInsetsCompat applyBottomInset(View view, WindowInsetsCompat insets) {
        // Sets the bottom margin to the inset value read from insets. The insets are returned
        // unchanged, so child views still receive them.
        int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.bottomMargin = bottomInset;
        view.setLayoutParams(lp);
        return insets;
    }
}
