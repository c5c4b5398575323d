/*
 * Shows VideoItem thumbnails in a RecyclerView with at most one selected row, tracked in
 * selectedPosition, where -1 means none. A click on a holder's thumbnail toggles the selection and
 * asks RecyclerView to rebind the affected rows. onBindViewHolder then marks the selected row,
 * asks the listener for any missing thumbnail, and reports the selected video once its bitmap is
 * shown. The list reference passed in is stored, not copied, so removeVideo and setVideos change
 * what getItemCount and binding read.
 */
package com.teltavel.facefilter.mi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.teltavel.facefilter.R;

import java.util.ArrayList;

import util.time.TimeFormatter;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    /**
     * Row index of the selected video, or -1 for no selection; removeVideo shifts it so it keeps
     * pointing at the same video.
     */
    int selectedPosition = -1;

    /**
     * onThumbnailNeeded and onVideoSelected are called from onBindViewHolder, and
     * onSelectionCleared from a click on the already selected row.
     */
    public interface VideoListener {
        void onVideoSelected(int position, VideoItem video, boolean isLazyClick);
        void onThumbnailNeeded(int position, VideoItem video);
        void onSelectionCleared();
    }

    /**
     * May be null; each call site checks it before use.
     */
    VideoAdapter.VideoListener listener;
    ArrayList<VideoItem> videos;

    public class VideoHolder  extends RecyclerView.ViewHolder {

        View root;
        ImageView thumbnail;
        TextView durationText;
        RelativeLayout loadingPanel;

        public VideoHolder(View view) {
            super(view);
            root = view;
            thumbnail = view.findViewById(R.id.thumbnail_video);
            durationText = view.findViewById(R.id.duration_video_thumbnail);
            loadingPanel = view.findViewById(R.id.loadingPanel);

            // Only the thumbnail takes clicks, not the whole row.
            thumbnail.setOnClickListener(view1 -> onThumbnailClicked(view1));

            // Clips the image to the outline of its background.
            thumbnail.setClipToOutline(true);
            disableClipChildren(view);
        }

        // Toggles the selection and refreshes the newly and the previously selected item.
        private void onThumbnailClicked(View view) {
            // When the row has no adapter position this is -1, so with nothing selected the first
            // branch runs and reports a cleared selection.
            int position = getAdapterPosition();
            int previous = selectedPosition;
            // A new selection is not reported here; the listener hears of it from onBindViewHolder
            // when the row rebinds.
            if (position == previous){

                // The row itself is refreshed by the notify on previous below, since previous
                // equals position here.
                selectedPosition = -1;
                if (listener != null) {
                    listener.onSelectionCleared();
                }
            }else {
                selectedPosition = position;
                VideoAdapter.this.notifyItemChanged(position);
            }
            // Example: row 2 selected, click row 5 gives selectedPosition 5 and rebinds rows 5 and
            // 2; clicking row 5 again gives -1, calls onSelectionCleared and rebinds row 5.
            if (previous != -1){
                VideoAdapter.this.notifyItemChanged(previous);
            }
        }


        // Turns off child clipping on this view and all of its ancestors.
        public void disableClipChildren(View view) {
            // A view with no parent is left untouched and ends the walk, so the topmost view keeps
            // its clipping.
            if (view.getParent() == null) {
                return;
            }
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setClipChildren(false);
            }

            // Recurses up the parent chain until a parent is not a View.
            if (view.getParent() instanceof View) {
                disableClipChildren((View) view.getParent());
            }
        }
    }


    public VideoAdapter(ArrayList<VideoItem> videos, VideoAdapter.VideoListener lis) {
        listener = lis;
        this.videos = videos;
    }

    /**
     * The list is updated before the removal notice so the adapter's count matches what
     * RecyclerView expects; position must be the index the item had before it was removed. The
     * selection stays on the same video, and is cleared when that video is the one removed.
     */
    public void removeVideo(VideoItem video, int position){
        videos.remove(video);
        // Example: selection 4, removing row 1 gives 3, removing row 4 gives -1, removing row 6
        // keeps 4.
        if (position < selectedPosition) selectedPosition--;
        else if (position == selectedPosition) selectedPosition = -1;
        notifyItemRemoved(position);
    }

    /**
     * Expects selectedPosition to be within the current list.
     */
    @Nullable
    public VideoItem getSelectedVideo(){
        if (selectedPosition == -1)
            return null;
        return videos.get(selectedPosition);
    }

    @Override
    public void onBindViewHolder(VideoAdapter.VideoHolder holder, int position) {
        // Set before the list lookup, so the highlight is updated even when the lookup fails
        // below.
        holder.root.setSelected(position == selectedPosition);
        VideoItem video = null;
        // A failed lookup is printed and the row keeps its old content.
        try {
            video = videos.get(position);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (video == null)
            return;

        // With no thumbnail yet the spinner shows and the listener is called through
        // onThumbnailNeeded, so the listener runs on every bind until a bitmap is set.
        if (video.getThumbnail() == null){
            holder.loadingPanel.setVisibility(View.VISIBLE);
            if (listener != null)
                listener.onThumbnailNeeded(position, video);
        }else {
            // A recycled bitmap cannot be drawn, so the row is left as it was.
            if (video.getThumbnail().isRecycled())
                return;
            holder.loadingPanel.setVisibility(View.GONE);
            holder.thumbnail.setImageBitmap(video.getThumbnail());
            holder.durationText.setText(TimeFormatter.formatTime((int) video.getDuration()));

            // Runs on every rebind of the selected row, including the one the click triggers.
            if (position == selectedPosition && listener != null)
                listener.onVideoSelected(position, video, false);
        }
    }

    @NonNull
    @Override
    public VideoAdapter.VideoHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context ctx = viewGroup.getContext();
        // Inflated without attaching; RecyclerView attaches the row itself.
        View view = LayoutInflater.from(ctx).inflate(R.layout.item_video_thumbanil, viewGroup, false);
        return new VideoAdapter.VideoHolder(view);
    }

    /**
     * Sends no change notification and keeps selectedPosition as it is.
     */
    public void setVideos(ArrayList<VideoItem> videos) {
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


}
