/*
 * Tests VideoLoader and the two video list adapters against a fake media store. Store serves four
 * rows sorted by date taken, reversed when the descending order is asked for, and the test
 * registers MIME mappings and duration metadata so the loader can inspect each row. Only new.mp4
 * and old.mp4 come back, newest first. The same list then feeds VideoAdapter and
 * VideoThumbnailAdapter, each hosted in a horizontal RecyclerView, tapped and shrunk by removals
 * while listener callbacks are recorded in events.
 */
package com.teltavel.facefilter.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltavel.facefilter.R;
import com.teltavel.facefilter.videolist.VideoThumbnailAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    // id, name, size, date taken, MIME type, duration (null: the file has none)
    private static final Object[][] ROWS = {
            {1L, "old.mp4", 100, 1000L, "video/mp4", "5000"},
            {2L, "clip.mkv", 300, 2000L, "video/x-matroska", "1000"},
            {3L, "broken.mp4", 400, 2500L, "video/mp4", null},
            {4L, "new.mp4", 200, 3000L, "video/mp4", "65000"}};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks append strings of the form event, position and name, e.g. "thumbnail
     * 1old.mp4".
     */
    private final List<String> events = new ArrayList<>();

    /** A media store of ROWS that sorts as asked. */
    private static class Store extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the projection and selection; rows are sorted by date taken ascending and
         * reversed only when the sort is exactly DATE_TAKEN followed by " DESC".
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<Object[]> rows = new ArrayList<>(Arrays.asList(ROWS));
            rows.sort(Comparator.comparing(r -> (Long) r[3]));
            if (sort.equals(Media.DATE_TAKEN + " DESC")) Collections.reverse(rows);
            MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.DISPLAY_NAME, Media.SIZE, Media.DATE_TAKEN});
            // copyOf(row, 4) drops the MIME type and duration, leaving only the four cursor
            // columns.
            for (Object[] row : rows) cursor.addRow(Arrays.copyOf(row, 4));
            return cursor;
        }
        /**
         * The row is found as id minus one, so ids must stay 1 to 4 in array order; id 4 gives
         * ROWS[3], "video/mp4".
         */
        public String getType(Uri uri) { return (String) ROWS[(int) ContentUris.parseId(uri) - 1][4]; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void loadsMp4VideosNewestFirstAndBothAdaptersSelectAndAskForThumbnails() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mkv", "video/x-matroska");
        ShadowContentResolver.registerProviderInternal("media", new Store());
        for (Object[] row : ROWS) {
            // broken.mp4 gets no metadata, as a file with no readable duration would have.
            if (row[5] == null) continue;
            Uri uri = ContentUris.withAppendedId(Media.getContentUri("external"), (Long) row[0]);
            // Metadata is keyed by the external video content URI plus the row id, the URI under
            // which the loader reads each video.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, (String) row[5]);
        }

        ArrayList<VideoItem> videos = VideoLoader.loadVideos(context.getContentResolver(), context, 10);
        // Of four rows only new.mp4 (taken 3000) and old.mp4 (taken 1000) remain, newest first;
        // clip.mkv and broken.mp4 are left out.
        assertEquals(2, videos.size());
        assertEquals("new.mp4", videos.get(0).getName());
        assertEquals(65000, videos.get(0).getDuration());
        assertEquals(200, videos.get(0).getSize());
        assertEquals("old.mp4", videos.get(1).getName());
        assertEquals(5000, videos.get(1).getDuration());
        assertEquals(100, videos.get(1).getSize());

        // Only the first video gets a thumbnail, so binding asks for one only for old.mp4 at
        // position 1.
        videos.get(0).setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        VideoAdapter adapter = new VideoAdapter(new ArrayList<>(videos), new VideoAdapter.VideoListener() {
            public void onVideoSelected(int i, VideoItem v, boolean lazy) { events.add("selected " + i + v.getName()); }
            public void onThumbnailNeeded(int i, VideoItem v) { events.add("thumbnail " + i + v.getName()); }
            public void onSelectionCleared() { events.add("cleared"); }
        });
        tapFirstTwiceThenSecond(adapter);
        // With the second video selected, removing the first keeps it selected; removing it clears it.
        adapter.removeVideo(videos.get(0), 0);
        assertEquals("old.mp4", adapter.getSelectedVideo().getName());
        adapter.removeVideo(videos.get(1), 0);
        assertNull(adapter.getSelectedVideo());

        VideoThumbnailAdapter thumbs = new VideoThumbnailAdapter(new ArrayList<>(videos), new VideoThumbnailAdapter.Listener() {
            public void onItemSelected(int i, VideoItem v, boolean user) { events.add("selected " + i + v.getName()); }
            public void onThumbnailNeeded(int i, VideoItem v) { events.add("thumbnail " + i + v.getName()); }
            public void onSelectionCleared() { events.add("cleared"); }
        });
        tapFirstTwiceThenSecond(thumbs);
        thumbs.removeItem(videos.get(0), 0);
        assertEquals("old.mp4", thumbs.getSelectedItem().getName());
        thumbs.removeItem(videos.get(1), 0);
        assertNull(thumbs.getSelectedItem());
    }

    /**
     * Hosts the adapter in a horizontal RecyclerView of a new activity and checks the first row:
     * unselected, with 65000 ms shown as "1:05". A tap selects it, a second tap clears the
     * selection, and the final tap selects position 1, so the caller's removal checks start with
     * old.mp4 selected.
     */
    private void tapFirstTwiceThenSecond(RecyclerView.Adapter<?> adapter) {
        events.clear();
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        activity.setContentView(list);
        settle();
        // Binding both rows must request exactly one thumbnail, for the row that lacks one.
        assertEquals(Arrays.asList("thumbnail 1old.mp4"), events);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertFalse(first.isSelected());
        assertEquals("1:05", ((TextView) first.findViewById(R.id.duration_video_thumbnail)).getText().toString());

        first.findViewById(R.id.thumbnail_video).performClick();
        settle();
        // The holder is fetched again after settling, since rebinding may put a different holder
        // at position 0.
        first = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(first.isSelected());
        assertEquals("selected 0new.mp4", events.get(events.size() - 1));

        first.findViewById(R.id.thumbnail_video).performClick();
        settle();
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
        assertEquals("cleared", events.get(events.size() - 1));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbnail_video).performClick();
        settle();
    }

    private void settle() {
        // One second of looper time lets layout and any posted adapter updates run before the next
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
