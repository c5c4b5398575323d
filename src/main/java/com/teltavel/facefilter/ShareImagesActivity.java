/*
 * Shows a horizontal carousel of image files whose paths arrive in the launching intent, with a
 * one-based counter, next/previous buttons and a share button that sends every image at once
 * through a chooser. It also asks the media scanner to index each file. `imagePaths` is the shared
 * state: the counter, sharing and scanning all read it, and `onCreate` must fill it before the
 * items, views and listeners are built. Each item's thumbnail is loaded on request from the
 * adapter into an `ImageTarget`, which writes the bitmap back into the item.
 * Some static values are saved and restored around process recreation.
 */
package com.teltavel.facefilter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.teltavel.facefilter.share.ImageAdapter;
import com.teltavel.facefilter.share.ImageItem;
import com.teltavel.facefilter.utils.SessionState;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import raltalio.player.PlayerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareImagesActivity extends AppCompatActivity {

    /**
     * Replaced as a whole in onCreate, from the intent or the saved bundle, so the empty list set
     * here is never shown.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    ImageAdapter adapter;
    /**
     * Holds one item per path, in the same order, so adapter position i matches imagePaths index
     * i.
     */
    ArrayList<ImageItem> items = new ArrayList<>();
    private View shareButton;
    private View closeButton;
    View nextButton;
    View prevButton;
    DiscreteScrollView scrollView;
    TextView counterView;

    private boolean ready = false;
    Vibrator vibrator;

    /**
     * Clears and refills the same list instance, so an adapter already holding it sees the new
     * content; duplicate paths give duplicate items.
     */
    private void replaceItems(List<String> paths) {
        items.clear();
        for (String path : paths) {
            items.add(new ImageItem(path));
        }
    }

    /**
     * The adapter calls back into loadThumbnail with a position and an item; scrollView must
     * already be found, which is why bindViews calls this right after findViewById.
     */
    private void setupAdapter() {
        adapter = new ImageAdapter(items, this::loadThumbnail);
        scrollView.setAdapter(adapter);
    }

    private void bindViews() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        scrollView = findViewById(R.id.image_scroll_view);
        setupAdapter();
        shareButton = findViewById(R.id.share_button);
        closeButton = findViewById(R.id.close_button);
        nextButton = findViewById(R.id.next_button);
        prevButton = findViewById(R.id.prev_button);
        counterView = findViewById(R.id.counter_text);
    }

    /**
     * The time-based signature gives every request a fresh cache key, so a file rewritten at the
     * same path is decoded again rather than served from Glide's cache.
     */
    private void loadThumbnail(int position, ImageItem item) {
        Glide.with(this).asBitmap()
                .load(Uri.fromFile(new File(item.getPath())))
                .skipMemoryCache(true)
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(new ImageTarget(this, item, position));
    }

    /**
     * Moves the root layout up by setting its bottom margin to the inset value, and returns the
     * insets unconsumed; the cast assumes the parent gives margin layout params.
     */
    private static WindowInsetsCompat applyBottomInset(View view, WindowInsetsCompat insets) {
        int bottomPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.bottomMargin = bottomPadding;
        view.setLayoutParams(lp);
        return insets;
    }

    private void onShareClick(View v) {
        shareImages();
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * The counter index wraps: with 3 images at index 2, 2+1 <= 2 fails, so the counter shows
     * "1/3"; at index 0 it shows "2/3".
     */
    private void onNextClick(View v) {
        int nextIndex = 0;
        if (scrollView.getCurrentItem() + 1 <= imagePaths.size() - 1) {
            nextIndex = scrollView.getCurrentItem() + 1;
        }
        setPosition(nextIndex);
        scrollView.smoothScrollToPosition(nextIndex);
    }

    /**
     * Wraps the other way: with 3 images at index 0, the counter shows "3/3".
     */
    private void onPrevClick(View v) {
        int prevIndex = imagePaths.size() - 1;
        if (scrollView.getCurrentItem() - 1 >= 0) {
            prevIndex = scrollView.getCurrentItem() - 1;
        }
        setPosition(prevIndex);
        scrollView.smoothScrollToPosition(prevIndex);
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no layout space.
     */
    private void setNavVisible(boolean visible) {
        nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        prevButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts to one-based numbering: position 0 of 4 images shows "1/4".
     */
    private void updateCounter(int position) {
        counterView.setText(String.format("%d/%d", position + 1, imagePaths.size()));
    }

    /**
     * Sends one scan broadcast per file, so every saved image can show up in gallery apps.
     */
    private void scanMediaFiles() {
        for (String path : imagePaths) {
            Uri outputFileUri = Uri.fromFile(new File(path));
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri));
        }
    }

    /**
     * Returns null when there is no path list. Otherwise each file becomes a content URI through
     * the FileProvider authority, and getUriForFile throws IllegalArgumentException for a path
     * outside the provider's configured roots.
     */
    private Intent createShareIntent() {
        if (imagePaths == null) return null;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "TeltaVel");
        ArrayList<Uri> files = new ArrayList<>();
        for (String path : imagePaths) {
            File file = new File(path);
            Uri fileuri = FileProvider.getUriForFile(this, "com.teltavel.facefilter.provider", file);
            files.add(fileuri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        return shareIntent;
    }

    /**
     * Must run after bindViews, because every listener is attached to a view found there.
     */
    private void setListeners() {
        shareButton.setOnClickListener(v -> onShareClick(v));
        closeButton.setOnClickListener(v -> onCloseClick(v));
        nextButton.setOnClickListener(v -> onNextClick(v));
        prevButton.setOnClickListener(v -> onPrevClick(v));
        scrollView.addScrollStateChangeListener(new DiscreteScrollView.ScrollStateChangeListener<RecyclerView.ViewHolder>() {
            @Override
            public void onScroll(float currentPositionOffset, int currentIndex, int newIndex,
                          @Nullable
                          RecyclerView.ViewHolder currentHolder,
                          @Nullable
                          RecyclerView.ViewHolder newHolder) {

            }

            @Override
            public void onScrollStart(
                    @NonNull
                    RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public void onScrollEnd(
                    @NonNull
                    RecyclerView.ViewHolder holder, int position) {
                // Re-reads the scroll view's current item so the counter matches the image
                // actually shown.
                setPosition(scrollView.getCurrentItem());
            }

        });
    }

    private void shareImages() {
        Intent shareIntent = createShareIntent();
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
    }

    /**
     * Going through runOnUiThread lets callers on any thread update the counter; on the main
     * thread the update runs at once.
     */
    private void setPosition(int position) {
        runOnUiThread(() -> updateCounter(position));
    }

    void updateNavigation(boolean visible) {
        runOnUiThread(() -> setNavVisible(visible));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.transition_enter, R.anim.transition_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_images);

        // A fresh launch takes paths from the intent, and a recreation takes them from the bundle
        // written in onSaveInstanceState.
        if (savedInstanceState == null) {
            imagePaths = getIntent().getStringArrayListExtra("image_paths");
        } else {
            // Static state is lost when the process is recreated, so restore it here
            com.almeros.android.multitouch.dRplague1_2.o = savedInstanceState.getBoolean("dfq", false);
            SessionState.sessionId = savedInstanceState.getString("qqq");
            SessionState.sessionLabel = savedInstanceState.getString("eee");
            try {
                PlayerHelper.initialize(getApplicationContext());
                imagePaths = savedInstanceState.getStringArrayList("image_paths");
                // Leaves before any view is bound when the bundle has no list, since the steps
                // below read imagePaths.
                if (imagePaths == null) {
                    finish();
                    return;
                }
            } catch (Exception e) {
                // Failures in init or restore are only logged, and onCreate carries on with
                // whatever imagePaths holds.
                e.printStackTrace();
            }
        }
        // Order matters: items must exist before the adapter is made in bindViews, and listeners
        // need the bound views.
        replaceItems(imagePaths);
        bindViews();
        setListeners();

        // The bottom-inset listener is installed only on Android 10 (API 29) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (view, insets) -> applyBottomInset(view, insets));
            ViewCompat.requestApplyInsets(findViewById(R.id.root_layout));
        }

        // The navigation buttons show only when there is more than one image to step through.
        updateNavigation(imagePaths.size() > 1);

        SharedPreferences prefs = HomeActivity.getAppPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // One-time write: on the first run "byte" is false, so "and" is set to 1 and "byte" to
        // true; later runs skip both.
        if (!prefs.getBoolean(PrivacyDialog.KEY_ACCEPTED, false)) {
            editor.putInt(PrivacyDialog.KEY_COUNTER, 1).apply();
            editor.putBoolean(PrivacyDialog.KEY_ACCEPTED, true).apply();
        }
        try {
            scanMediaFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPosition(0);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putStringArrayList("image_paths", imagePaths);
        savedInstanceState.putBoolean("dfq", com.almeros.android.multitouch.dRplague1_2.o);
        savedInstanceState.putString("qqq", SessionState.sessionId);
        savedInstanceState.putString("eee", SessionState.sessionLabel);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Receives the decoded bitmap for one carousel item, stores a mutable copy on that item, and then
     * asks the owning activity's adapter to redraw that position.
     */
    static class ImageTarget extends CustomTarget<Bitmap> {
        final ImageItem item;
        final int position;

        final ShareImagesActivity owner;

        private void refreshAt(int index) {
            owner.adapter.notifyItemChanged(index);
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable
        Transition<? super Bitmap> transition) {
            // The copy gives the item a bitmap of its own, apart from the resource Glide owns and may
            // reuse.
            item.setBitmap(resource.copy(resource.getConfig(), true));
            // Posting to the scroll view runs the redraw on the UI thread, using the position captured
            // when the request was made.
            owner.scrollView.post(() -> refreshAt(position));
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
        }

        ImageTarget(ShareImagesActivity owner, ImageItem item, int position) {
            this.owner = owner;
            this.item = item;
            this.position = position;
        }
    }
}
