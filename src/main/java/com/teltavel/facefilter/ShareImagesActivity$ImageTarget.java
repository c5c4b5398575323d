/*
 * Receives the decoded bitmap for one carousel item, stores a mutable copy on that item, and then
 * asks the owning activity's adapter to redraw that position.
 */
package com.teltavel.facefilter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.teltavel.facefilter.share.ImageItem;

class ShareImagesActivity$ImageTarget extends CustomTarget<Bitmap> {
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

    ShareImagesActivity$ImageTarget(ShareImagesActivity owner, ImageItem item, int position) {
        this.owner = owner;
        this.item = item;
        this.position = position;
    }
}
