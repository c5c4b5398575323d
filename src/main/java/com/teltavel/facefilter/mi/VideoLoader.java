/*
 * Queries the MediaStore for external videos, newest DATE_TAKEN first, and builds a content Uri
 * from each row's id. One MediaMetadataRetriever is reused for every row to read its duration, and
 * only rows whose FileHelper extension is "mp4" become VideoItems. A failure on a row skips just
 * that row; a failure outside the loop ends the scan and returns the items gathered so far. No
 * thumbnails are loaded here.
 */
package com.teltavel.facefilter.mi;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.teltavel.facefilter.li.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoLoader {
    /**
     * count limits how many accepted mp4 items are returned; the first row, if any, is always
     * tried even when count is 0.
     */
    public static ArrayList<VideoItem> loadVideos(final ContentResolver contentResolver, final Context context, int count) {

        final List<VideoItem> videos = new ArrayList<>();

        final String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE};

        Uri uri;
        // From Android 10 the external volume is named explicitly; earlier versions use the fixed
        // external content Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        else
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;


        // If the query returns null, the next call throws, the outer catch prints it and an empty
        // list is returned.
        final Cursor cursor = contentResolver.query(uri, projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        try {
            // On an empty cursor this returns false, and the loop below then reads no row.
            cursor.moveToFirst();

            final int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            final int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            final int sizeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int readSize = 0;
            // The cursor already sits on the first row, if there is one, so that row is read before
            // moving on.
            boolean firstRow = cursor.getCount() > 0;
            // moveToNext runs before the count check, so each later row needs both a next row and
            // room left. Example: count 2 stops after the second accepted mp4; rows that fail or
            // are not mp4 do not add to readSize.
            while (firstRow || (cursor.moveToNext() && readSize < count)) {
                firstRow = false;
                final int videoSize = cursor.getInt(sizeColumnIndex);
                final long id = cursor.getLong(idColumnIndex);
                final String name = cursor.getString(nameColumnIndex);
                final Uri contentUri = ContentUris.withAppendedId(
                        uri, id);
                try {
                    retriever.setDataSource(context, contentUri);
                    // A missing duration makes parseLong throw, which skips the row.
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    String ext = FileHelper.getExtension(contentUri, context);
                    if (ext != null && ext.equals("mp4")) {
                        videos.add(new VideoItem(contentUri, name, duration, videoSize));
                        readSize++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            retriever.release();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copied into an ArrayList to match the return type.
        return new ArrayList<>(videos);
    }


}
