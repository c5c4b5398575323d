package com.teltavel.facefilter.utils;

import android.content.Context;

import java.io.File;

/**
 * The two session strings that the screens save and restore, and the folder of the face models.
 */
public class SessionState {
    public static String sessionId;
    public static String sessionLabel;
    private static String modelDir;

    public static void init(Context context) {
        modelDir = new File(context.getFilesDir(), "models").getAbsolutePath();
    }

    public static String getModelDir() {
        return modelDir;
    }
}
