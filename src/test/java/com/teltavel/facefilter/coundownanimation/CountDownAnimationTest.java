/*
 * Checks CountDownAnimation on a TextView counting from 3, advancing Robolectric's main looper one
 * second at a time. The text must show 3, 2 and 1 a second apart, then hide and call the finish
 * listener once. A second run cancelled after one second clears and hides the text, and the
 * listener must not fire again even after five more seconds.
 */
package com.teltavel.facefilter.coundownanimation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CountDownAnimationTest {
    /**
     * JUnit builds a new instance for each test, so the view, the counter and the animation start
     * fresh every time.
     */
    private final TextView text = new TextView(RuntimeEnvironment.getApplication());
    private int finished;
    /**
     * Built on the text view with 3 as the starting number.
     */
    private final CountDownAnimation countDown = new CountDownAnimation(text, 3);

    private void second() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void countsDownOnceASecondThenFinishesAndCancelHides() {
        countDown.setOnCountDownFinishListener(c -> finished++);
        countDown.start();
        // idle runs work already due without moving the clock, so "3" shows right after start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        second();
        assertEquals("2", text.getText().toString());
        second();
        assertEquals("1", text.getText().toString());
        assertEquals(0, finished);
        // The third second ends the count: the text is hidden and the listener has run exactly
        // once.
        second();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(1, finished);

        countDown.start();
        second();
        countDown.cancel();
        assertEquals("", text.getText().toString());
        assertEquals(View.GONE, text.getVisibility());
        // Five more seconds show that cancel removed the pending ticks: the text stays hidden and
        // finished stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(1, finished);
    }
}
