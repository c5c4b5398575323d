/*
 * launch chains the two screens. runSplash drives the splash until it finishes and returns the
 * intent it started, and that intent then builds the home screen. printTexts walks the home window
 * first, then any dialog shown over it.
 */
package com.teltavel.facefilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app: the splash from the launcher intent, run until it starts the home screen, then
 * that screen; prints the texts it shows. Run with mvn -B -q test -Dtest=AppLaunch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the app's own package, as a launcher would build it; this is null if the app
        // declares no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Lets the splash's init thread end, then runs the main looper until the splash finishes. */
    static Intent runSplash(SplashActivity splash) throws Exception {
        // initDone is private, so it is read through reflection.
        Field initDone = SplashActivity.class.getDeclaredField("initDone");
        initDone.setAccessible(true);
        // Polls on the test thread every 10 ms, at most 1000 times (about 10 seconds); if the flag
        // never turns true, the loop simply ends.
        for (int i = 0; i < 1000 && !initDone.getBoolean(splash); i++) {
            Thread.sleep(10);
        }
        // Then runs up to 300 steps of 100 ms, 30 seconds of looper time, until the splash is
        // finishing.
        for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Null if the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons and other TextView subclasses print too, each indented by two spaces.
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent next = runSplash(splash);
        System.out.println("Splash finished: " + splash.isFinishing() + ", next: " + next.getComponent().getClassName());
        // Built from the started intent, so its extras reach the home screen.
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(home.getClass().getSimpleName() + " shows:");
        printTexts(home.getWindow().getDecorView());
        // The latest dialog created in this test, or null if there is none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("and on top of it a dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }
}
