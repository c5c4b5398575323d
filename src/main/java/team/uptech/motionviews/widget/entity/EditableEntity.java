/*
 * An entity that records its bounds against frame indices while being edited. onFrame hands frames
 * to Entity's own handling once the entity has been touched and is not editing. Otherwise it
 * starts recording at the first editing frame, snapshots the bounds on each later editing frame
 * into boundsByTime, and marks the entity changed. commitEdit stores the final bounds under a
 * timestamp, refreshes, clears editing and then notifies the listener.
 */
package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import annotation.IntRange;
import annotation.NonNull;

import meta.Exposed;

import java.util.concurrent.ConcurrentHashMap;

import team.uptech.motionviews.viewmodel.EntityBounds;

public class EditableEntity extends Entity {

    /**
     * Called from commitEdit once an edit has been stored and editing has been cleared.
     */
    public interface EditFinishedListener {
        void onEditFinished( EditableEntity entity );
    }

    private EditFinishedListener selectionListener;
    private boolean editing = false;
    /**
     * Stays true until the first recording frame or a state restore; while true, onFrame keeps
     * frames away from Entity's handling.
     */
    private boolean untouched = true;

    public EditableEntity(@NonNull EntityBounds bounds, @NonNull Rect rectangle,
                          @IntRange(from = 1) int width, @IntRange(from = 1) int height, int entityIndex) {
        super(bounds, rectangle, width, height, entityIndex);
    }

    /**
     * The bounds are snapshotted here, on the caller's thread; only the store runs on a separate
     * thread.
     */
    private void scheduleCopy(long id, EntityBounds bounds) {
        // The copy is taken on the calling thread before the new thread starts, so bounds that
        // keep changing during the edit cannot alter this frame's snapshot.
        EntityBounds snapshot = new EntityBounds(bounds);
        new Thread( () -> storeCopy(id, snapshot) ).start();
    }

    private void storeCopy(long id, EntityBounds bounds) {
        boundsByTime.put(id, new EntityBounds(bounds));
    }

    private void beginEdit(long index) {
        this.untouched = false;
        // A startFrame of -1 means recording has not begun. Setting it here sends later editing
        // frames to the snapshot branch.
        startFrame = index;

        scheduleCopy(startFrame, bounds);
    }

    @Override
    public void onFrame(long index, long currentTime) {
        if (untouched || editing) {
            boolean isRecording = editing;

            // The first editing frame begins recording; a frame that is neither editing nor
            // recording records nothing but still marks the entity changed.
            if (startFrame == -1) {
                if (isRecording) {
                    beginEdit(index);
                }
            } else if (isRecording)
                scheduleCopy(index, bounds);
            else if (endFrame == -1)
                commitEdit(index);

            // This flag is set on every frame handled by this branch, even when no snapshot was
            // taken.
            this.changed = true;

            return;
        }

        super.onFrame(index, currentTime);
    }

    public void commitEdit(long timestamp) {
        if (isEditing()) {
            // The final bounds are stored synchronously under the given timestamp, unlike the
            // per-frame snapshots, which are written from background threads.
            boundsByTime.put(timestamp, new EntityBounds(bounds));

            refresh();
            setEditing(false);

            // The listener runs last, so it already sees isEditing() as false.
            if (selectionListener != null) {
                selectionListener.onEditFinished( this );
            }
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isUntouched() {
        return untouched;
    }

    public void setSelectionListener(EditFinishedListener listener) {
        selectionListener = listener;
    }

    public void setEditing(boolean edit){
        editing = edit;
    }

    @Override
    protected void updatePrimaryColor() {
        // The colour depends first on whether the entity is untouched or being edited, then on
        // whether it is selected.
        if (isUntouched() || isEditing()) {
            if (selected)
                paint.setColor(0xe6f09999);
            else
                paint.setColor(0xe60a0908);

        } else
            paint.setColor(0xd90a0908);
    }

    @Override
    public void restoreState(ConcurrentHashMap< Long, EntityBounds > bounds,
                   @Exposed long[] timestamps) {
        super.restoreState(bounds, timestamps);

        // After a restore, the entity counts as touched, not editing and deselected, so onFrame
        // sends every later frame to Entity's handling.
        untouched = false;
        editing = false;
        selected = false;
    }

    @Override
    protected void updateSecondaryColor() {
        // The same two-level choice as the primary colour, using the secondary palette.
        if (isUntouched() || isEditing()) {
            if (selected)
                paint.setColor( 0xd90a0908 );
            else
                paint.setColor( 0x00ffffff );
        } else {
            if (selected)
                paint.setColor( 0x26f09999 );
            else
                paint.setColor( 0xb3f09999 );
        }
    }

    @Override
    protected void updateAccentColor() {
        paint.setColor(0xe6f09999);
    }
}
