/*
 * Removes characters above code 127 from text entering an input field, keeping space characters,
 * and tells a listener once for each character removed. When the incoming text is a
 * SpannableStringBuilder it is edited in place so its spans survive. Otherwise a new plain string
 * holding only the kept characters replaces the input.
 */
package com.teltavel.facefilter.textfilter;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Pattern;

//avoid non ascii character

public class NonAsciiFilter implements InputFilter {
    Listener listener;
    Pattern asciiPattern = Pattern.compile("[\\x00-\\x7F]");


    public NonAsciiFilter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Empty input returns null, which lets the framework accept the change unaltered.
        if (source.length() < 1) {
            return null;
        } else if (source instanceof SpannableStringBuilder) {
            SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
            // Walks backwards so that deleting at i does not shift the indices still to be
            // checked.
            for (int i = end - 1; i >= start; i--) {
                char currentChar = source.charAt(i);

                // Space characters pass even above 127, for example a no-break space.
                if (!Character.isSpaceChar(currentChar) && currentChar > 127) {

                    sourceAsSpannableBuilder.delete(i, i+1);
                    if (listener != null) {
                        listener.onNonAsciiRemoved();
                    }
                }
            }
            return source;
        } else {
            // Copies only the kept characters from start to end, so "aé b" becomes "a b" with one
            // listener call.
            StringBuilder filteredStringBuilder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char currentChar = source.charAt(i);
                if (Character.isSpaceChar(currentChar) || currentChar <= 127) {
                    filteredStringBuilder.append(currentChar);
                } else {
                    if (listener != null) {
                        listener.onNonAsciiRemoved();
                    }
                }
            }
            return filteredStringBuilder.toString();
        }
    }

    public interface Listener {
        void onNonAsciiRemoved();
    }

}
