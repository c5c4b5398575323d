/*
 * Binds each share ImageItem to an inflated image view, and during binding hands items without a
 * bitmap to the loader along with their position.
 */
package com.teltavel.facefilter.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltavel.facefilter.R;

import java.util.List;

/**
 * Shows the share carousel's images. An item without a bitmap is handed to the loader, which sets
 * the bitmap and asks for the position to be redrawn.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    public interface Loader {
        void load(int position, ImageItem item);
    }

    private final List<ImageItem> items;
    private final Loader loader;

    public ImageAdapter(List<ImageItem> items, Loader loader) {
        this.items = items;
        this.loader = loader;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_share_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImageItem item = items.get(position);
        // A null bitmap clears the image view, so a recycled holder does not keep the previous
        // item's picture.
        holder.image.setImageBitmap(item.getBitmap());
        // The request repeats on every bind of an item whose bitmap is still null, so the loader
        // may get the same item several times.
        if (item.getBitmap() == null) {
            loader.load(position, item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.share_image);
        }
    }
}
