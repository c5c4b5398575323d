/*
 * Stand-in for the DiscreteScrollView library (not served here): a horizontal RecyclerView that
 * snaps to one item, with the members the share screen calls.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScroll(float currentPositionOffset, int currentIndex, int newIndex,
                      @Nullable T currentHolder, @Nullable T newHolder);

        /** The scroll starts from the item at position. */
        void onScrollStart(@NonNull T holder, int position);

        /** The scroll ended with the item at position snapped. */
        void onScrollEnd(@NonNull T holder, int position);
    }

    private final LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<ScrollStateChangeListener<ViewHolder>> listeners = new ArrayList<>();
    private int currentItem = 0;
    private int lastState = SCROLL_STATE_IDLE;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(this);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Adds a listener told when a scroll starts and when it ends on an item. */
    public void addScrollStateChangeListener(ScrollStateChangeListener<ViewHolder> listener) {
        listeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            View snapped = snapHelper.findSnapView(layoutManager);
            if (snapped != null) {
                currentItem = getChildAdapterPosition(snapped);
                for (ScrollStateChangeListener<ViewHolder> listener : listeners) {
                    listener.onScrollEnd(getChildViewHolder(snapped), currentItem);
                }
            }
        } else if (lastState == SCROLL_STATE_IDLE) {
            ViewHolder holder = findViewHolderForAdapterPosition(currentItem);
            if (holder != null) {
                for (ScrollStateChangeListener<ViewHolder> listener : listeners) {
                    listener.onScrollStart(holder, currentItem);
                }
            }
        }
        lastState = state;
    }
}
