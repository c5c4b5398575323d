/*
 * A TextSwitcher-based button that, once started, shows the remaining seconds once per second in a
 * format string, then shows a finished text. Attributes are read first, because the view factory
 * and the timer built next depend on them. The ready flag gates clicks, so the send listener fires
 * only while idle, and the caller must start the countdown itself. Tick, finish, reset and
 * finishCountdown each set text, background and selected state together.
 */
package com.pritenia.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class CountdownButton extends TextSwitcher implements ViewSwitcher.ViewFactory, View.OnClickListener {
    private int countdownSeconds;
    private int idleBackground;
    private int activeBackground;
    private int inAnimation;
    private int outAnimation;
    private float textSize;
    private ColorStateList textColor;
    private String initialText;
    private String finishedText;
    private String countdownFormat;
    private CountDownTimer timer;
    /**
     * True while idle; set false by each tick and true again by finish or reset.
     */
    private boolean ready;
    private SendListener sendListener;

    public CountdownButton(Context context) {
        this(context, null);
    }

    public CountdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
        initAnimations();
        initTimer();
        setOnClickListener(this);
        ready = true;
        setBackgroundResource(idleBackground);
        setText(initialText);
    }

    private void initAttributes(AttributeSet attributeSet) {
        final DisplayMetrics defaultDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        // 16sp is converted to pixels with the system display metrics, and getDimension also
        // returns pixels, so makeView applies textSize in pixel units.
        final float defaultTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, defaultDisplayMetrics);

        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.CountdownButton);
        textSize = a.getDimension(R.styleable.CountdownButton_textSize, defaultTextSize);
        textColor = a.getColorStateList(R.styleable.CountdownButton_textColor);
        if (textColor == null) {
            textColor = ColorStateList.valueOf(Color.BLACK);
        }
        idleBackground = a.getResourceId(R.styleable.CountdownButton_idleBackground, android.R.color.transparent);
        activeBackground = a.getResourceId(R.styleable.CountdownButton_activeBackground, android.R.color.transparent);
        inAnimation = a.getResourceId(R.styleable.CountdownButton_inAnimation, android.R.anim.fade_in);
        outAnimation = a.getResourceId(R.styleable.CountdownButton_outAnimation, android.R.anim.fade_out);
        countdownSeconds = a.getInteger(R.styleable.CountdownButton_countdownSeconds, 60);
        finishedText = a.getString(R.styleable.CountdownButton_finishedText);
        // A missing or empty attribute falls back to the library's string resource; the two texts
        // below follow the same rule.
        if (TextUtils.isEmpty(finishedText)) {
            finishedText = getContext().getString(R.string.finished_text);
        }
        initialText = a.getString(R.styleable.CountdownButton_initialText);
        if (TextUtils.isEmpty(initialText)) {
            initialText = getContext().getString(R.string.initial_text);
        }
        countdownFormat = a.getString(R.styleable.CountdownButton_countdownFormat);
        if (TextUtils.isEmpty(countdownFormat)) {
            countdownFormat = getContext().getString(R.string.countdown_format);
        }
        a.recycle();
    }

    private void initAnimations() {
        // The factory must be set before the first setText, and it reads textColor and textSize,
        // which is why initAttributes runs before this.
        setFactory(this);
        setInAnimation(getContext(), inAnimation);
        setOutAnimation(getContext(), outAnimation);
    }

    private void initTimer() {
        if (timer == null) {
            // Built once from countdownSeconds: the default 60 gives 60,000 ms in total, with a
            // tick every 1,000 ms.
            timer = new CountDownTimer(countdownSeconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    onCountdownTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    onCountdownFinished();
                }
            };
        }
    }

    /**
     * Restores the idle look but shows finishedText, whereas resetCountdown shows initialText.
     */
    private void onCountdownFinished() {
        ready = true;
        setText(finishedText);
        setBackgroundResource(idleBackground);
        updateSelected(false);
    }

    private void onCountdownTick(long millisUntilFinished) {
        ready = false;
        String value;
        try {
            // Integer division gives whole seconds as a long, e.g. 59,400 ms becomes 59, so the
            // format needs a specifier that accepts a long. If formatting throws, the library's
            // default format is used instead.
            value = String.format(countdownFormat, millisUntilFinished / 1000);
        } catch (Exception e) {
            value = String.format(getContext().getString(R.string.countdown_format),
                    millisUntilFinished / 1000);
            e.printStackTrace();
        }

        setText(value);
        // Selected marks the active state, so state-list drawables and colors can change their
        // look while counting.
        updateSelected(true);
    }

    /**
     * Stops the countdown and applies the finished state immediately.
     */
    public void finishCountdown() {
        timer.cancel();
        // Calling onFinish directly applies the finished state at once on the caller's thread
        // instead of waiting for the timer.
        timer.onFinish();
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(textColor);
        // Pixel units, because textSize was already converted to pixels.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                Resources.getSystem().getDisplayMetrics());
        t.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        t.setLayoutParams(lp);

        return t;
    }

    @Override
    public void onClick(View v) {
        // Clicks during a countdown are ignored because ready is false.
        if (ready && sendListener != null) {
            sendListener.onSend(v);
        }
    }

    public boolean isCounting() {
        return !ready;
    }

    /**
     * Attach send button click listener.
     *
     * Keep in mind that the countdown will not start automatically, you have to invoke
     * {@link #startCountdown()} method manually when user performs send.
     *
     * @param listener click listener.
     */
    public void setSendListener(SendListener listener) {
        this.sendListener = listener;
    }

    /**
     * Resets countdown to the initial state.
     */
    public void resetCountdown() {
        timer.cancel();
        ready = true;
        setText(initialText);
        setBackgroundResource(idleBackground);
        updateSelected(false);
    }

    /**
     * Starts countdown.
     */
    public void startCountdown() {
        timer.start();
        // The active background appears at once, while the text changes only at the first tick.
        setBackgroundResource(activeBackground);
    }

    public void updateSelected(boolean isActive) {
        setSelected(isActive);
    }

    public interface SendListener {
        /**
         * @param v clicked view
         */
        void onSend(View v);
    }
}
