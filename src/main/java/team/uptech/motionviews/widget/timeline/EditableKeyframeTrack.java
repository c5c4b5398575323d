/*
 * Keyframe track that records snapshots of a shared root MotionState into its time-keyed states
 * map while it is being edited. onTimeChanged decides on each tick whether to capture the root
 * state, commit it, or fall back to the base track behaviour. Captures made while ticking go
 * through background threads, whereas commitState stores on the calling thread, recomputes the
 * maximum time, clears the active flag and notifies the listener. The fresh, active and
 * highlighted flags together choose the paint colour.
 */
package team.uptech.motionviews.widget.timeline;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.concurrent.ConcurrentHashMap;

import team.uptech.motionviews.constants.Colors;
import team.uptech.motionviews.model.MotionState;

public  class EditableKeyframeTrack extends KeyframeTrack {
    private Listener listener;
    private boolean isActive = false;
    /**
     * Stays true until the first capture in freshState or a restore, so an untouched track is
     * drawn with the fresh colours.
     */
    private boolean freshState = true;

    public EditableKeyframeTrack( MotionState rootState, Rect bounds, int i, int i2, int i3) {
        super( rootState, bounds, i, i2, i3);
    }

    /**
     * The state is copied on the caller's thread; the store is made on a new thread, so it may
     * land after later calls; ordering between keyframes is not guaranteed.
     */
    private void stateAsync(final long time, final MotionState motionState) {
        final MotionState snapshot = new MotionState(motionState);
        new Thread(new Runnable() {
            public void run() { putState(time,snapshot); }
        }).start();
    }

    private void putState(long time, MotionState motionState) {
        this.states.put(time, new MotionState(motionState));
    }

    /**
     * Marks the first capture: clearing freshState and setting pendingTime steers later
     * onTimeChanged calls into the pendingTime branch.
     */
    private void freshState(long time) {
        this.freshState = false;
        this.pendingTime = time;
        stateAsync( time, this.rootState);
    }

    /**
     * Does nothing unless active; the snapshot is stored synchronously, before maxTime is
     * recomputed and the listener is told.
     */
    public void commitState(long time) {
        if (isActive()) {
            this.states.put(time, new MotionState(this.rootState));
            recomputeMaxTime();
            setActive(false);
            // Read into a local once so the null check and the call use the same reference.
            Listener listener = this.listener;
            if (listener != null) listener.needToCheck(this);

        }
    }

    /**
     * Example: while active with pendingTime at -1, the first tick calls freshState and each later
     * tick queues a snapshot at its own time; a track neither fresh nor active defers to the
     * superclass.
     */
    public void onTimeChanged(long l, long l2) {

        if (this.freshState || this.isActive ) {
            if (this.pendingTime != -1) {
                if (this.isActive) {
                    stateAsync(l, this.rootState);
                } else if (this.maxTime == -1) {
                    commitState( l);
                }
            } else if (this.isActive) freshState(l);
            // Set in every editing branch, even when no snapshot is taken.
            this.selected = true;
        } else super.onTimeChanged( l, l2);

    }

    public void restoreStates(ConcurrentHashMap<Long, MotionState> states, long[] timestamps) {
        super.restoreStates( states, timestamps);
        // All three flags are cleared so restored tracks draw with the idle colours.
        this.freshState = false;
        this.isActive = false;
        this.highlighted = false;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public boolean isActive() { return this.isActive; }

    @Override
    protected void prepareDraw() {
        Paint paint2;
        int i;
        if (!isFresh() && !isActive()) {
            if (!this.highlighted) {
                paint2 = this.paint;
                i = Colors.COLOR_13;
            } else {
                paint2 = this.paint;
                i = Colors.COLOR_02;
            }
        } else if (!this.highlighted) {
            paint2 = this.paint;
            i = Colors.COLOR_04;
        } else {
            paint2 = this.paint;
            i = Colors.COLOR_08;
        }
        paint2.setColor(i);
    }

    public void setActive(boolean active) { this.isActive = active; }

    public boolean isFresh() { return this.freshState; }

    @Override
    protected void applyDefaultColor() {
        this.paint.setColor(Colors.COLOR_07);
    }

    @Override
    protected void applyStateColor() {
        Paint paint;
        int i;
        if (isFresh() || isActive()) {
            if (!this.highlighted) {
                paint = this.paint;
                i = Colors.COLOR_09;
            } else {
                paint = this.paint;
                i = Colors.COLOR_07;
            }
            paint.setColor(i);

        } else this.paint.setColor(Colors.COLOR_08);

    }

    public interface Listener {
        void needToCheck(EditableKeyframeTrack track);
    }
}
