/*
 * Shows a number in a TextView that counts down once per second, playing a shrink-and-fade
 * animation on each number, then hides the view and notifies a listener. start schedules every
 * tick up front on a Handler, and the shared remaining counter decides whether a run shows a
 * number or ends the countdown. Both start and cancel drop pending ticks, so a restart discards
 * the previous run.
 */
package com.teltavel.facefilter.coundownanimation;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class CountDownAnimation {
    private TextView textView;
    private OnCountDownFinishListener listener;
    private Animation animation;

    private int initialCount;
    private int remaining;

    /**
     * Bound to the looper of the constructing thread, so ticks run there.
     */
    private Handler handler = new Handler();

    public CountDownAnimation(TextView textView, int initialCount) {
        this.textView = textView;
        this.initialCount = initialCount;

        // Shrinks from full size to nothing around the view's center.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 0.0f,
                1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        setAnimation(animationSet);
    }

    public void cancel() {
        handler.removeCallbacks(tickRunnable);

        textView.setText("");
        textView.setVisibility(View.GONE);
    }

    public Animation getAnimation() {
        return animation;
    }

    public int getInitialCount() {
        return initialCount;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        // A zero duration becomes 1,000 ms, filling the gap between ticks.
        if (this.animation.getDuration() == 0) {
            this.animation.setDuration(1000);
        }
    }

    public void setOnCountDownFinishListener(OnCountDownFinishListener listener) {
        this.listener = listener;
    }

    public void setInitialCount(int initialCount) {
        this.initialCount = initialCount;
    }

    public void start() {
        handler.removeCallbacks(tickRunnable);

        textView.setText(initialCount + "");
        textView.setVisibility(View.VISIBLE);

        remaining = initialCount;

        handler.post(tickRunnable);

        // With initialCount 3, runs occur at 0, 1,000, 2,000 and 3,000 ms, showing 3, 2, 1 and
        // then finishing. With 0 or less, the single run finishes at once.
        for (int i = 1; i <= initialCount; i++) {
            handler.postDelayed(tickRunnable, i * 1000);
        }
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (remaining > 0) {
                textView.setText(remaining + "");
                textView.startAnimation(animation);
                remaining--;
            } else {
                textView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onCountDownFinished(CountDownAnimation.this);
                }
            }
        }
    };

    public interface OnCountDownFinishListener {
        void onCountDownFinished(CountDownAnimation countDownAnimation);
    }
}
