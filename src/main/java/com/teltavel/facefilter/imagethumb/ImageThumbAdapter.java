/*
 * Feeds a RecyclerView with ImageItem items, showing each item's bitmap with its number as a
 * label, or a placeholder when the bitmap is absent. Selection is not stored here. A thumbnail
 * click stores the holder's getAdapterPosition() in clickedPosition and calls notifyItemChanged
 * with it. The bind of that position consumes it and reports the bound item to the Listener with
 * its isSelected value inverted, leaving
 * the listener to own the selection state. Missing bitmaps are reported the same way, through
 * onBitmapMissing, so the listener can supply them.
 */
package com.teltavel.facefilter.imagethumb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltavel.facefilter.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ImageThumbAdapter extends RecyclerView.Adapter<ImageThumbAdapter.ThumbViewHolder> {
    /**
     * May be null until one is given; getItemCount then returns 0 and binds return early. The list
     * is stored as given by the constructor or setItems.
     */
    private ArrayList<ImageItem> items;

    private boolean initialized = false;
    // Set by a thumbnail click to its position, -1 when none; the bind of that position toggles
    // the selection of its item.
    int clickedPosition = -1;

    /**
     * May be null; every callback site checks it before calling.
     */
    private final ImageThumbAdapter.Listener selectionListener;

    public void removeItemAt(ImageItem item, int pos) {
        items.remove(item);
        notifyItemRemoved(pos);
    }

    /**
     * Looks the item up by getNumber rather than by identity, then passes the found index to
     * notifyItemChanged; nothing is refreshed when no item has that number.
     */
    public void refreshItem(ImageItem updatedItem) {
        if(items == null) return;

        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            // With duplicate numbers the loop keeps going, so the last matching index wins.
            if (items.get(i).getNumber() == updatedItem.getNumber()) {
                position = i;
            }
        }
        if (position != -1) notifyItemChanged(position);
    }

    public interface Listener {
        void onSelectionToggled(ImageItem item, boolean isSelected);
        void onBitmapMissing(int position, ImageItem item);
    }

    /**
     * Swaps in the new list reference and then calls notifyDataSetChanged.
     */
    public void setItems(ArrayList<ImageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(items == null) return 0;
        return items.size();
    }

    @Override
    public void onBindViewHolder(ThumbViewHolder holder, int position) {
        if(items == null || position > items.size()) {
            return;
        }

        ImageItem item = items.get(position);
        // Only the clicked position receives the toggle, even when other items bind first. The
        // item's isSelected is not changed here; the listener decides the new state.
        if(clickedPosition == position) {
            clickedPosition = -1;
            if(selectionListener != null) selectionListener.onSelectionToggled(item, !item.isSelected());
        }
        // Reflects the entity's current isSelected on the root view, so the view follows whatever
        // state the listener has set.
        holder.rootView.setSelected(item.isSelected());

        // The image and the number label are set only in this branch, when a bitmap exists.
        if (item.getThumbnail() != null) {
            holder.placeholderView.setVisibility(View.GONE);
            holder.thumbnailView.setImageBitmap(item.getThumbnail());
            holder.numberLabel.setText(Integer.toString(item.getNumber()));
        }
        else {
            holder.placeholderView.setVisibility(View.VISIBLE);
            // Fires on every bind of an item without a bitmap, so the listener can receive repeats
            // for the same position.
            if(selectionListener != null) selectionListener.onBitmapMissing(position, item);
        }
    }

    @NonNull
    @Override
    public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_thumb, parent, false);
        return new ThumbViewHolder(itemView);
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView thumbnailView;
        View overlayView;
        TextView numberLabel;
        RelativeLayout placeholderView;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnailView = itemView.findViewById(R.id.image_thumb);
            placeholderView = itemView.findViewById(R.id.image_thumb_placeholder);
            overlayView = itemView.findViewById(R.id.image_thumb_overlay);
            numberLabel = itemView.findViewById(R.id.image_thumb_label);

            // Only the image view reacts to clicks, not the whole item.
            thumbnailView.setOnClickListener(this::onItemClicked);
            thumbnailView.setClipToOutline(true);

            disableClipChildren(itemView);
        }

        private void onItemClicked(View view) {
            clickedPosition = getAdapterPosition();
            ImageThumbAdapter.this.notifyItemChanged(clickedPosition);
        }

        /**
         * Climbs the parent chain recursively, turning off clipChildren on v and each ancestor
         * ViewGroup. It stops at the first view with no parent, and that view is left unchanged.
         */
        public void disableClipChildren(View v) {
            if(v.getParent() == null) return;
            if (v instanceof ViewGroup) ((ViewGroup) v).setClipChildren(false);
            if (v.getParent() instanceof View) disableClipChildren((View) v.getParent());
        }
    }

    /**
     * Marks the item at position as the one selected and every other item as not selected.
     */
    public void selectItem(int position) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged; the list may be null and is stored as given.
     */
    public ImageThumbAdapter(ArrayList<ImageItem> items, ImageThumbAdapter.Listener listener) {
        selectionListener = listener;
        this.items = items;
    }
}
