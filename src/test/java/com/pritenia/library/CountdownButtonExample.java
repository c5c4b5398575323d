/*
 * Runs the example under Robolectric and prints what the button shows instead of asserting
 * anything. Each child TextView gets a watcher, so every text change is printed, marked while
 * isCounting is true. A click fires the send listener, which starts the countdown. The main looper
 * is then drained and moved 2 seconds forward before finishCountdown ends the countdown.
 */
package com.pritenia.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The library's example: a CountdownButton from a layout, clicked, counting down, finished. */
@RunWith(RobolectricTestRunner.class)
public class CountdownButtonExample {
    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Inflated without a parent, then set as the content view so it is attached to the
        // activity's window.
        CountdownButton button = (CountdownButton) LayoutInflater.from(activity)
                .inflate(R.layout.example_countdown_button, null);
        activity.setContentView(button);
        // Prints the text of the child the button currently shows.
        System.out.println("button shows: " + ((TextView) button.getCurrentView()).getText());
        // Prints every text the button switches to.
        for (int i = 0; i < button.getChildCount(); i++) {
            ((TextView) button.getChildAt(i)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    System.out.println("button shows: " + s + (button.isCounting() ? " (counting)" : ""));
                }
                public void afterTextChanged(Editable s) { }
            });
        }
        button.setSendListener(v -> {
            System.out.println("send listener fired: starting the countdown");
            button.startCountdown();
        });
        button.performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Moves the paused looper's clock 2 seconds forward, running the delayed posts that fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("finishing it");
        button.finishCountdown();
    }
}
