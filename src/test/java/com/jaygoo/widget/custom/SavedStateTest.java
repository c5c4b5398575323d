/*
 * Writes a SavedState with six fields set into a Parcel, reads it back through CREATOR, and checks
 * that every field comes back unchanged.
 */
package com.jaygoo.widget.custom;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    @Test
    public void survivesAParcelRoundTripWithEveryField() {
        // EMPTY_STATE serves as the superstate, so only SavedState's own fields are compared.
        SavedState state = new SavedState(AbsSavedState.EMPTY_STATE);
        state.minValue = 1.5f;
        state.maxValue = 9.5f;
        state.currentValue = 4.25f;
        state.segmentCount = 7;
        state.leftValue = 2f;
        state.rightValue = 8f;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this the read would start after the written data.
        parcel.setDataPosition(0);
        SavedState read = SavedState.CREATOR.createFromParcel(parcel);
        // A delta of 0 asks for exact equality, which these values meet because each is exact in
        // float.
        assertEquals(1.5f, read.minValue, 0);
        assertEquals(9.5f, read.maxValue, 0);
        assertEquals(4.25f, read.currentValue, 0);
        assertEquals(7, read.segmentCount);
        assertEquals(2f, read.leftValue, 0);
        assertEquals(8f, read.rightValue, 0);
    }
}
