/*
 * Binds a list of face entities to thumbnail cells in a RecyclerView, marking each cell selected
 * according to the entity's active flag. A cell whose cropped bitmap is still null shows a loading
 * panel and reports its position and entity through onThumbnailBound; otherwise the bitmap is
 * displayed. A click travels through clickedPosition and notifyItemChanged into onBindViewHolder,
 * where the active flag is toggled and onThumbnailClicked is reported.
 */
package com.teltavel.facefilter.imagethumb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.teltavel.facefilter.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class FaceThumbnailAdapter
        extends RecyclerView.Adapter<FaceThumbnailAdapter.ThumbnailViewHolder> {

    public interface ThumbnailListener {
        public void onThumbnailClicked(int position);
        public void onThumbnailBound(int position, team.uptech.motionviews.widget.entity.FaceEntity face);
    }

    /**
     * Holds the caller's list by reference, so removeItem changes that same list.
     */
    private ArrayList<team.uptech.motionviews.widget.entity.FaceEntity> items;
    private final ThumbnailListener listener;

    public FaceThumbnailAdapter(ArrayList<team.uptech.motionviews.widget.entity.FaceEntity> items, ThumbnailListener listener) {
        this.listener = listener;
        this.items = items;
    }

    /**
     * Removes by equality, then announces the given position; the caller must pass the position
     * the face held, or the displayed rows drift from the list.
     */
    public void removeItem(team.uptech.motionviews.widget.entity.FaceEntity face, int currentPosition) {
        items.remove(face);
        notifyItemRemoved(currentPosition);
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        RelativeLayout loadingPanel;
        View root;
        View selector;

        public ThumbnailViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = view.findViewById(R.id.thumbnail_face_main_act);
            loadingPanel = view.findViewById(R.id.loading_panel_face_thumb_main_act);
            selector = view.findViewById(R.id.selector_item_face_thumbnail);
            // The click only stores its position in clickedPosition. The toggle itself happens
            // when that position is bound next.
            thumbnail.setOnClickListener(this::onThumbnailClick);
            // Lets the thumbnail's outline, such as a rounded background, clip the image.
            thumbnail.setClipToOutline(true);
            disableParentClipping(view);
        }

        private void onThumbnailClick(View view) {
            // getAdapterPosition returns -1 while the position is unknown, which matches no bound
            // position, so such a click does nothing.
            clickedPosition = getAdapterPosition();
            FaceThumbnailAdapter.this.notifyItemChanged(clickedPosition);
        }

        /**
         * Walks up from the view through each ancestor and turns off child clipping, so content
         * can draw outside its bounds; the walk stops at the first view without a parent.
         */
        public void disableParentClipping(View view)
        {
            if(view.getParent() == null)
            {
                return;
            }
            if(view instanceof ViewGroup)
            {
                ((ViewGroup)view).setClipChildren(false);
            }

            if(view.getParent() instanceof View)
            {
                View parent = (View)view.getParent();
                disableParentClipping(parent);
            }
        }

    }
    /**
     * -1 means no click is waiting to be applied.
     */
    int clickedPosition = -1;
    private  boolean loaded = false;
    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, final int position) {

        if (items == null || position > items.size()) {
            return;
        }

        final team.uptech.motionviews.widget.entity.FaceEntity item = items.get(position);
        // Only the clicked position consumes the click, toggles its active state and reports it,
        // even when other positions bind first.
        if (clickedPosition == position) {
            clickedPosition = -1;
            item.setActive(!item.isActive());
            if (listener != null) {
                listener.onThumbnailClicked(position);
            }
        }

        // Read after any toggle, so the cell shows the updated state.
        holder.root.setSelected(item.isActive());


        boolean loaded = (item.getCroppedBitmap() != null);
        if (!loaded) {
            holder.loadingPanel.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onThumbnailBound(position, item);
            }

        } else {
            holder.loadingPanel.setVisibility(View.GONE);
            holder.thumbnail.setImageBitmap(item.getCroppedBitmap());


        }

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    @NonNull
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, but RecyclerView attaches the view itself, hence
        // false.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_face_thumbnail_img_act, parent, false);
        return new ThumbnailViewHolder(v);
    }



    public void setItems(ArrayList<team.uptech.motionviews.widget.entity.FaceEntity> items) {
        this.items = items;
        // The whole list may differ, so every row is rebound.
        notifyDataSetChanged();
    }
}
