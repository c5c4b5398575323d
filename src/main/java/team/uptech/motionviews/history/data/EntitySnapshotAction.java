/*
 * Undoes and redoes one keyframe change on an edit-mode entity. Both directions first sync the
 * entity's time-indexed bounds map with a stored map through MapUtils.sync: current bounds for
 * undo, saved bounds for redo. Undo then puts a keyframe under entityId, and redo removes that
 * key. The default state is copied at construction, so later changes to the caller's object don't
 * alter what undo can fall back to.
 */
package team.uptech.motionviews.history.data;

import annotation.NonNull;
import helpers.MapUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import team.uptech.motionviews.viewmodel.EntityBounds;
import team.uptech.motionviews.widget.entity.EditModeEntity;
import team.uptech.motionviews.widget.entity.Entity;

public class EntitySnapshotAction extends ListSnapshotAction {

    long entityId;
    EntityBounds defaultState;

    public EntitySnapshotAction(EditModeEntity entity, ConcurrentHashMap< Long, EntityBounds > savedBounds,
                                ConcurrentHashMap< Long, EntityBounds > currentBounds, long id,
                                @NonNull EntityBounds defaultState) {
        super(entity, savedBounds, currentBounds);
        this.entityId = id;
        this.defaultState = defaultState.copy();
    }

    @Override
    public void undo(List< Entity > entities) {
        MapUtils.sync(this.entity.getBoundsByTime(), getCurrentBounds());
        // The lookup happens after the sync, so it sees the restored map. When no bounds exist
        // under entityId, the stored default object itself becomes the keyframe.
        EntityBounds copy = this.entity.getBoundsByTime().get(this.entityId);
        ((EditModeEntity)this.entity).getKeyframes().put(this.entityId,
                (copy == null) ? this.defaultState : copy);
    }

    @Override
    public void redo(List< Entity > entities) {
        // Redo syncs against the saved map instead of the current one, then drops the keyframe
        // that undo had put back.
        MapUtils.sync(this.entity.getBoundsByTime(), savedBounds);
        ((EditModeEntity)this.entity).getKeyframes().remove(this.entityId);
    }

    public EntityBounds getDefaultState() {
        return defaultState;
    }

    public long getEntityId() {
        return entityId;
    }
}
