/*
 * Checks that NonAsciiFilter on an EditText drops characters above code 127 that are not space
 * characters, both from setText and from an appended SpannableStringBuilder. Its callback runs
 * once per dropped character, and the field removed counts these calls.
 */
package com.teltavel.facefilter.textfilter;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NonAsciiFilterTest {
    private int removed;

    @Test
    public void removesNonSpaceCharactersAbove127FromBothKindsOfSource() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setFilters(new InputFilter[]{new NonAsciiFilter(() -> removed++)});

        edit.setText("Plain ASCII, 1-2!");
        assertEquals("Plain ASCII, 1-2!", edit.getText().toString());
        assertEquals(0, removed);

        edit.setText("h\u00e9llo\u00a0w\u00f6rld \u4e2d");
        assertEquals("hllo\u00a0wrld ", edit.getText().toString());
        assertEquals(3, removed);

        edit.getText().append(new SpannableStringBuilder("\u00fcp\u2003\u20ac!"));
        assertEquals("hllo\u00a0wrld p\u2003!", edit.getText().toString());
        assertEquals(5, removed);
    }
}
