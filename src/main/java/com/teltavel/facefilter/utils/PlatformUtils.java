package com.teltavel.facefilter.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlatformUtils {
    /**
     * True when the package manager knows an app under the given package name.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
