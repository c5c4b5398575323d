/*
 * Stand-in for the multitouch library's rotate detector (not served to this build). With two
 * pointers down it follows the angle of the line between them and reports each change, in
 * degrees, to the listener's onRotate(detector).
 */
package com.almeros.android.multitouch;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {
    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnRotateGestureListener listener;
    private float lastAngle = Float.NaN;
    private float rotationDelta = 0.0F;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                lastAngle = event.getPointerCount() >= 2 ? angleOf(event) : Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!Float.isNaN(lastAngle) && event.getPointerCount() >= 2) {
                    float angle = angleOf(event);
                    rotationDelta = lastAngle - angle;
                    lastAngle = angle;
                    // onRotate's return value is ignored and lastAngle always moves on, unlike the
                    // library, where returning false keeps the earlier event so the delta builds
                    // up.
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastAngle = Float.NaN;
                break;
            default:
                break;
        }
        return true;
    }

    private static float angleOf(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    public float getRotationDegreesDelta() {
        return rotationDelta;
    }
}
