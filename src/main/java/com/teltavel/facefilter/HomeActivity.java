/*
 * The home screen: four buttons open the photo picker, saved projects, settings and info screens,
 * and a privacy prompt appears until it has been accepted. getPath turns each picked Uri into a
 * file path, and the paths go to the image editor in one intent.
 */
package com.teltavel.facefilter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.teltavel.facefilter.previousproject.PreviousWorkActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    public static boolean isStoragePermitted = false;

    /**
     * Registered as a field initialiser, so the launcher exists before the activity starts, which
     * registration requires.
     */
    private final ActivityResultLauncher<String> imagePicker =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onImagesPicked);

    /**
     * The preferences file of the privacy prompt.
     */
    public static SharedPreferences getPrefs(Context context) {
        // Both getters return the same preferences file.
        return PrivacyDialog.getPrefs(context);
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return getPrefs(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.home_photos).setOnClickListener(v -> imagePicker.launch("image/*"));
        findViewById(R.id.home_projects).setOnClickListener(v -> startActivity(new Intent(this, PreviousWorkActivity.class)));
        findViewById(R.id.home_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        findViewById(R.id.home_about).setOnClickListener(v -> startActivity(new Intent(this, InfoActivity.class)));
        // Only acceptance is stored, so after a decline the prompt appears again on the next
        // onCreate.
        if (!getPrefs(this).getBoolean(PrivacyDialog.KEY_ACCEPTED, false)) {
            new PrivacyDialog(this, new PrivacyDialog.Listener() {
                @Override
                public void onAccept() {
                    getPrefs(HomeActivity.this).edit().putBoolean(PrivacyDialog.KEY_ACCEPTED, true).apply();
                }

                @Override
                public void onDecline() {
                }
            }).show();
        }
    }

    /**
     * The picked images go to the editor as file paths, in the order they were picked.
     */
    private void onImagesPicked(List<Uri> uris) {
        ArrayList<String> imagePaths = new ArrayList<>();
        for (Uri uri : uris) {
            String path = getPath(uri);
            // Uris that give no path are dropped rather than passed on as null.
            if (path != null) {
                imagePaths.add(path);
            }
        }
        // When no Uri resolved, or the picker returned no images, the editor is not opened.
        if (imagePaths.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, MainActivityImage.class);
        intent.putStringArrayListExtra("image_paths", imagePaths);
        startActivity(intent);
    }

    /**
     * A file Uri holds its path; a content Uri is looked up in the media store.
     */
    private String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // Try-with-resources closes the cursor and accepts a null one; with no row the method
        // falls through to null.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
