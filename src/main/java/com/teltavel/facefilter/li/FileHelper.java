package com.teltavel.facefilter.li;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileHelper {
    private static String outputDirectory;

    /**
     * Sets the app's output folder, where the finished works are written.
     */
    public static void init(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "Output");
        dir.mkdirs();
        outputDirectory = dir.getAbsolutePath();
    }

    public static String getOutputDirectory() {
        return outputDirectory;
    }

    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * The extension of a content or file Uri, without the dot: from its MIME type when the
     * resolver knows it, else from the path.
     */
    public static String getExtension(Uri uri, Context context) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension != null) {
                return extension;
            }
        }
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }
}
