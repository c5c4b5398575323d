/*
 * Stand-in for the TypedTextView library (com.prush.typedtextview, not served here): a TextView
 * that types its text one character at a time on the main looper. The whole text stays in the
 * view; the characters not yet typed are drawn transparent. Each typed character and its index go
 * to the OnCharacterTypedListener.
 */
package com.prush.typedtextview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TypedTextView extends AppCompatTextView {
    private static final long CHARACTER_DELAY_MS = 100;

    public interface OnCharacterTypedListener {
        void onCharacterTyped(char character, int index);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnCharacterTypedListener listener;
    private String typedText = "";
    private int index;
    private final Runnable typeNext = this::typeNext;

    public TypedTextView(Context context) {
        this(context, null);
    }

    public TypedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypedText(getText().toString());
    }

    public void setOnCharacterTypedListener(OnCharacterTypedListener listener) {
        this.listener = listener;
    }

    /** Types text from its first character, replacing what was typed before. */
    public void setTypedText(String text) {
        handler.removeCallbacks(typeNext);
        typedText = text;
        index = 0;
        show(0);
        if (!text.isEmpty()) {
            handler.postDelayed(typeNext, CHARACTER_DELAY_MS);
        }
    }

    private void typeNext() {
        show(index + 1);
        int typed = index++;
        if (index < typedText.length()) {
            handler.postDelayed(typeNext, CHARACTER_DELAY_MS);
        }
        if (listener != null) {
            listener.onCharacterTyped(typedText.charAt(typed), typed);
        }
    }

    private void show(int count) {
        SpannableString text = new SpannableString(typedText);
        if (count < typedText.length()) {
            text.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), count, typedText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
