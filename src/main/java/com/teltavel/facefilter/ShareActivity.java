/*
 * Plays one video and resizes its VideoView to fit the player bounds without distortion. A seek
 * bar and two time labels follow playback, and the file can be shared through a FileProvider
 * chooser. onCreate takes the URI and path from the launch intent, or only the path from saved
 * state. It then wires views and listeners and hands the URI to the VideoView. Once the player is
 * prepared, adjustVideoSize sets the layout, duration and seek range and starts a 500 ms polling
 * loop, which onDestroy stops. A Lottie icon between frames 0 and 30 shows play or pause: forward
 * on start, backward on every pause, seek or end.
 */
package com.teltavel.facefilter;

import util.time.TimeFormatter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;

import raltalio.player.PlayerHelper;

import java.io.File;

public class ShareActivity extends AppCompatActivity {
    private ConstraintLayout playerBounds;
    private TextView positionText;
    private TextView durationText;
    private VideoView videoView;
    private SeekBar seekBar;
    /**
     * This URI drives playback and the media scanner broadcast. videoPath drives sharing and is
     * the only value kept in saved state.
     */
    private Uri videoUri = null;
    /**
     * Playback length in milliseconds, read only after the player is prepared. It is cast to int
     * for the seek bar range and the duration label.
     */
    private long duration;
    private LottieAnimationView playPauseAnimation;
    private View shareButton;
    private View backButton;
    private final Handler handler = new Handler();
    private String videoPath;


    private void initViews() {
        videoView = findViewById(R.id.video_loader);
        seekBar = findViewById(R.id.handlerTop);
        playerBounds = findViewById(R.id.bound_video_player);
        positionText = findViewById(R.id.text_position);
        durationText = findViewById(R.id.text_duration);
        playPauseAnimation = findViewById(R.id.play_pause_animation);
        shareButton = findViewById(R.id.btn_share);
        backButton = findViewById(R.id.btn_back_to_home_page);
    }

    private final MediaPlayer.OnErrorListener errorListener = (mediaPlayer, what, extra) -> onVideoError(mediaPlayer, what, extra);
    private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        runOnUiThread(() -> showErrorToast(what));
        // Returning false means this listener does not mark the error as handled, so VideoView's
        // own error handling still follows the toast. The toast shows the error code appended to
        // the message.
        return false;
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is false when the polling loop calls setProgress. Only drags reach seekTo,
            // so polling never triggers a seek.
            seekFromUser(progress, fromUser);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            onSeekTouchStarted();
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            onSeekTouchStopped(seekBar);
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = mediaPlayer -> onVideoPrepared(mediaPlayer);
    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        adjustVideoSize(mediaPlayer);
    }

    private final MediaPlayer.OnCompletionListener completionListener = mediaPlayer -> onVideoCompleted(mediaPlayer);
    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        // Playback is not restarted: the video rewinds to 0 and stays stopped, and the icon goes
        // back to its paused frame.
        restartVideo();
    }

    private final View.OnClickListener playPauseListener = view -> onPlayPauseClicked(view);
    private void onPlayPauseClicked(View view) {
        togglePlayback();
    }

    private final View.OnClickListener backListener = view -> onBackClicked(view);
    private void onBackClicked(View view) {
        finish();
    }

    private void showErrorToast(int what) {
        Toast.makeText(this, getResources().getString(R.string.error_and_share_error_en) + what, Toast.LENGTH_LONG).show();
    }

    private void onSeekStartAnimation() {
        playReverseAnimation();
    }

    private void onSeekStopAnimation() {
        playReverseAnimation();
    }

    private void onPlaybackEndAnimation() {
        playReverseAnimation();
    }

    private void applyVideoLayout(ViewGroup.LayoutParams layoutParams) {
        videoView.setLayoutParams(layoutParams);
        playReverseAnimation();
        // The seek bar range equals the duration in ms. A 90 s video gives max 90000, so progress
        // values map one to one onto seekTo positions.
        seekBar.setMax((int) duration);
        seekBar.setProgress(0);
    }

    private void updateDurationText() {
        durationText.setText(String.format("%s", TimeFormatter.formatTime((int) duration)));
    }

    private void onShareClicked(View view) {
        shareVideo();
    }

    private void updatePositionText(int position) {
        positionText.setText(String.format("%s", TimeFormatter.formatTime(position)));
    }

    /**
     * Returns null when no URI or no path arrived. The stream itself is built from videoPath
     * through the FileProvider authority, not from videoUri, so both must point at the same file.
     */
    private Intent createShareIntent() {
        if (videoUri == null || videoPath == null)
            return null;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        String txt = getResources().getString(R.string.share_text_en);
        share.putExtra(Intent.EXTRA_TEXT, txt);
        share.putExtra(Intent.EXTRA_SUBJECT, "TeltaVel");
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(this, "com.teltavel.facefilter.provider",new File(videoPath));
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        return share;
    }

    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playReverseAnimation();
            videoView.pause();
        } else {
            playForwardAnimation();
            videoView.start();
        }
    }

    private void seekFromUser(int progress, boolean fromUser) {
        if (fromUser) {
            videoView.seekTo(progress);
            updateProgress(progress);
        }
    }

    private void onSeekTouchStarted() {
        // Playback pauses while the thumb is dragged, so the position does not move under the
        // finger.
        videoView.pause();
        runOnUiThread(this::onSeekStartAnimation);
    }

    private void onSeekTouchStopped(@NonNull SeekBar seekBar) {
        // The final thumb position is applied once more after release. Playback stays paused until
        // the icon is tapped.
        videoView.pause();
        runOnUiThread(this::onSeekStopAnimation);
        int progress = seekBar.getProgress();
        videoView.seekTo(progress);
        updateProgress(progress);
    }

    private void restartVideo() {
        videoView.seekTo(0);
        runOnUiThread(this::onPlaybackEndAnimation);
    }

    private void adjustVideoSize(@NonNull MediaPlayer mediaPlayer) {
        // Fits the video inside the bounds while keeping its aspect ratio. A 1920x1080 video
        // (1.78) in 1080x1500 bounds (0.72) is wider, so it gets 1080x607. A 720x1280 video
        // (0.5625) in the same bounds gets 843x1500.
        float videoProportion =
                (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
        int screenWidth = playerBounds.getWidth();
        int screenHeight = playerBounds.getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        // getDuration is read here, after preparation. applyVideoLayout runs afterwards and uses
        // it for the seek bar range.
        duration = videoView.getDuration();
        runOnUiThread(() -> applyVideoLayout(lp));
        videoView.seekTo(0);
        updateProgress(0);
        durationText.post(this::updateDurationText);
        // Refreshes the seek bar and position text every 500 ms; a loop from an earlier prepare
        // is removed first, and onDestroy removes the last one.
        handler.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    int position = videoView.getCurrentPosition();
                    seekBar.setProgress(position);
                    updateProgress(position);
                }
                handler.postDelayed(this, 500);
            }
        });
    }

    private void setListeners() {
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        shareButton.setOnClickListener(view -> onShareClicked(view));
        backButton.setOnClickListener(backListener);
        playPauseAnimation.setOnClickListener(playPauseListener);
        // Rewinding from the current frame leaves the icon on frame 0, the paused look, before any
        // playback.
        playReverseAnimation();
    }

    private void updateProgress(int position) {
        // Posting through the label's queue lets this be called from any thread, while the text is
        // still set on the main thread.
        positionText.post(() -> updatePositionText(position));
    }

    private void shareVideo() {
        Intent share = createShareIntent();
        if (share != null) {
            startActivity(Intent.createChooser(share, "Share Video"));
        }
    }

    private void playReverseAnimation() {
        playPauseAnimation.cancelAnimation();
        // Negative speed plays from the max frame down to the min, so the range 0..pos rewinds
        // from the current frame to 0. A toggle mid-animation therefore turns back from where the
        // icon stands.
        int pos = playPauseAnimation.getFrame();
        playPauseAnimation.setSpeed(-1.8f);
        playPauseAnimation.setMinAndMaxFrame(0, pos);
        playPauseAnimation.setRepeatCount(0);
        playPauseAnimation.playAnimation();
    }

    private void playForwardAnimation() {
        playPauseAnimation.cancelAnimation();
        int pos = playPauseAnimation.getFrame();
        playPauseAnimation.setSpeed(1.8f);
        // Plays from the current frame up to frame 30, the end of the playing look, instead of
        // restarting at 0.
        playPauseAnimation.setMinAndMaxFrame(pos, 30);
        playPauseAnimation.setRepeatCount(0);
        playPauseAnimation.playAnimation();
    }


    @Override
    public void finish() {
        if (videoView != null) {
            // Playback is stopped before the activity finishes, so the player is released ahead of
            // the fade transition.
            videoView.stopPlayback();
        }
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Removes the self-posting progress runnable; otherwise it would keep running against the
        // destroyed activity's views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_page);
        // A fresh launch reads the data URI and the path_video extra. A restore rebuilds the URI
        // from the saved path alone.
        if (savedInstanceState == null) {
            Intent startIntent = getIntent();
            videoUri = startIntent.getData();
            videoPath = startIntent.getStringExtra("path_video");
        } else {
            try {
                PlayerHelper.initialize(getApplicationContext());
                videoPath = savedInstanceState.getString("uri_video");
                // With no saved path there is nothing to play, so the activity closes before any
                // view is set up.
                if (videoPath == null) {
                    finish();
                    return;
                }
                videoUri = Uri.fromFile(new File(videoPath));
            } catch (Exception npe) {
                npe.printStackTrace();
            }
        }
        initViews();
        setListeners();
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri));
        SharedPreferences sharedPreferences = HomeActivity.getPrefs(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The first time the accepted flag is unset, it is set to true and the counter to 1, using
        // PrivacyDialog's keys in the HomeActivity preferences. Later launches leave both values
        // alone.
        if (!sharedPreferences.getBoolean(PrivacyDialog.KEY_ACCEPTED, false)) {
            editor.putInt(PrivacyDialog.KEY_COUNTER, 1).apply();
            editor.putBoolean(PrivacyDialog.KEY_ACCEPTED, true).apply();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under uri_video although it holds the file path; onCreate reads the same key on
        // restore.
        outState.putString("uri_video", videoPath);
    }


}
