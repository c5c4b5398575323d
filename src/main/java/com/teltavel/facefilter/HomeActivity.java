package com.teltavel.facefilter;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {
    public static boolean isStoragePermitted = false;

    /**
     * The preferences file of the privacy prompt.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PrivacyDialog.getPrefs(context);
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return getPrefs(context);
    }
}
