/*
 * Stand-in for the app's consent and ads start (a consent form and an ad service, not rebuilt
 * here). With no consent form and no ads to load, init only records that the start has run, so
 * later calls do nothing.
 */
package com.teltavel.facefilter.setup;

import android.content.Context;

public final class AppInitializer {
    private static volatile boolean started;

    public static synchronized void init(Context context) {
        if (started) {
            return;
        }
        started = true;
    }
}
