/*
 * Shows video items as thumbnail cells in a RecyclerView, with at most one cell selected and
 * tracked by its adapter position. When a cell is bound while its item has no thumbnail, a loading
 * panel is shown and the listener is asked for a thumbnail. The image appears when the cell is
 * bound again with a bitmap present. A tap toggles the selection and rebinds both the old and new
 * cells. Binding the selected cell reports it to the listener again with fromUser false.
 */
package com.teltavel.facefilter.videolist;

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
import com.teltavel.facefilter.mi.VideoItem;

import java.util.ArrayList;

import util.time.TimeFormatter;

public class VideoThumbnailAdapter
        extends RecyclerView.Adapter<VideoThumbnailAdapter.ThumbnailViewHolder> {
    Listener listener;
    /**
     * -1 means nothing is selected; any other value is an index into items.
     */
    int selectedPosition = -1;
    ArrayList<VideoItem> items;

    public VideoThumbnailAdapter(
            ArrayList<VideoItem> items,
            Listener listener) {
        this.listener = listener;
        this.items = items;
    }

    /**
     * Expects index to be the item's position before removal, because the selection shift and
     * notifyItemRemoved use it while the list removes by equality.
     */
    public void removeItem(VideoItem item, int index) {
        items.remove(item);
        // The selection stays on the same item, and is cleared when that item is the one removed.
        if (index < selectedPosition) selectedPosition--;
        else if (index == selectedPosition) selectedPosition = -1;
        notifyItemRemoved(index);
    }

    @Nullable
    public VideoItem getSelectedItem() {
        // Returns null when nothing is selected.
        if (selectedPosition != -1) {
            return items.get(selectedPosition);
        }
        return null;

    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        // The highlight is applied before the item lookup, so a reused cell drops a stale
        // highlight even when the lookup fails.
        holder.rootView.setSelected(position == selectedPosition);

        VideoItem item = null;
        // A failed lookup, such as a position past the end of a list swapped in by setItems, is
        // printed, and the cell is left otherwise unbound.
        try {
            item = items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item == null) {
            return;
        }

        if (item.getThumbnail() == null) {
            holder.loadingPanel.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onThumbnailNeeded(position, item);
            }

        } else {
            // A recycled bitmap is skipped entirely, leaving the cell's earlier image, duration
            // and panel as they were.
            if (!item.getThumbnail().isRecycled()) {
                holder.loadingPanel.setVisibility(View.GONE);
                holder.thumbnailView.setImageBitmap(item.getThumbnail());
                holder.durationView.setText(TimeFormatter.formatTime(((int) item.getDuration())));
                // Each rebind of the selected cell reports it again with fromUser false, for
                // example once its thumbnail arrives.
                if (position == selectedPosition) {
                    if (listener != null) {
                        listener.onItemSelected(position, item, false);
                    }
                }
            }

        }

    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_video_thumbanil, parent, false);
        return new ThumbnailViewHolder(itemView);
    }

    /**
     * Sends no change notification, so the view shows its old cells until something refreshes it.
     */
    public void setItems(ArrayList<VideoItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface Listener {
        void onItemSelected(int index, VideoItem item, boolean fromUser);

        void onSelectionCleared();

        void onThumbnailNeeded(int index, VideoItem item);
    }

    /**
     * Non-static, so taps can read and change the adapter's selection, items and listener.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView thumbnailView;
        TextView durationView;
        RelativeLayout loadingPanel;


        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnailView = itemView.findViewById(R.id.thumbnail_video);
            durationView = itemView.findViewById(R.id.duration_video_thumbnail);
            loadingPanel = itemView.findViewById(R.id.loadingPanel);
            thumbnailView.setOnClickListener(v -> onThumbnailClick(v));
            // Makes the thumbnail draw only inside its view outline.
            thumbnailView.setClipToOutline(true);
            disableParentClipping(itemView);
        }

        private void onThumbnailClick(View v) {
            // NO_POSITION equals -1, the same value as no selection. A tap on a cell without a
            // position while nothing is selected therefore takes the clearing branch.
            int currentPosition = getAdapterPosition();
            int oldPosition = selectedPosition;
            // Tapping the selected item again clears the selection. Tapping any other item moves
            // the selection to it and reports it with fromUser set.
            if (currentPosition == selectedPosition) {
                selectedPosition = -1;
                if (listener != null) {
                    listener.onSelectionCleared();
                }
            } else {
                selectedPosition = currentPosition;
                VideoThumbnailAdapter.this.notifyItemChanged(selectedPosition);
                // The listener is skipped when the cell has no adapter position, since items.get
                // would fail there.
                if (listener != null && currentPosition != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(currentPosition, items.get(currentPosition), true);
                }
            }

            // The previously selected cell is rebound so that its highlight is updated.
            if (oldPosition != -1) {
                VideoThumbnailAdapter.this.notifyItemChanged(oldPosition);
            }
        }

        /**
         * Climbs from v through each parent and turns off child clipping on every ViewGroup it
         * meets. A view with no parent stops the walk before it is itself changed.
         */
        public void disableParentClipping(View v) {
            if (v.getParent() == null) {
                return;
            }

            if (v instanceof ViewGroup) {
                ((ViewGroup) v).setClipChildren(false);
            }

            if (v.getParent() instanceof View) {
                disableParentClipping((View) v.getParent());
            }
        }
    }
}
