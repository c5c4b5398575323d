/*
 * Carries six numeric values of a custom view through a Parcel, alongside the base View saved
 * state, so they can be restored after the view is recreated. CREATOR rebuilds an instance by
 * reading the fields back in the same order that writeToParcel writes them.
 */
package com.jaygoo.widget.custom;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class SavedState extends View.BaseSavedState {

    public int segmentCount;
    public float leftValue;
    public float rightValue;

    public float minValue;
    public float maxValue;
    public float currentValue;

    /**
     * Reads must follow writeToParcel's order: min, max, current, segmentCount, left, right.
     * Reordering either side shifts every later value into the wrong field.
     */
    private SavedState(Parcel in) {
        super(in);
        minValue = in.readFloat();
        maxValue = in.readFloat();
        currentValue = in.readFloat();
        segmentCount = in.readInt();
        leftValue = in.readFloat();
        rightValue = in.readFloat();
    }

    /**
     * Every field starts at zero here, and the caller sets them before the state is written.
     */
    public SavedState(Parcelable superState) {
        super(superState);
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeFloat(this.minValue);
        out.writeFloat(this.maxValue);
        out.writeFloat(this.currentValue);
        out.writeInt(this.segmentCount);
        out.writeFloat(this.leftValue);
        out.writeFloat(this.rightValue);
    }

    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };

}
