/*
 * Loads an animation resource with the given context and starts it on the view in one static call.
 */
package com.teltavel.facefilter.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

public class AnimationHelper {

    public static void playAnimation(Context context, View view, int resource) {
        view.startAnimation(AnimationUtils.loadAnimation(context, resource));
    }
}
