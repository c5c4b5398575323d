/*
 * Puts a removed entity back into, or takes it out of, a shared entity list as one undo/redo step.
 * Undo reinserts the entity at one less than its stored list position and sets the current
 * entity's active and edit flags from the view mode. Redo removes the entity and marks the action
 * applied.
 */
package team.uptech.motionviews.history.data;

import java.util.List;

import team.uptech.motionviews.widget.MotionView;
import team.uptech.motionviews.widget.entity.EditModeEntity;
import team.uptech.motionviews.widget.entity.Entity;

public class EntityInsertAction extends ListInsertAction {

    public EntityInsertAction(Entity entity) {
        super(entity);
    }

    @Override
    public void undo(List<Entity> entities) {
        try {
            // The stored list position is treated as one-based; if this insert throws, for example
            // on an out-of-range index, the catch appends the entity to the end instead.
            entities.add(entity.getListPosition() - 1, entity);
            // Edit-mode entities stay active in PIN or EDIT mode, while any other entity stays
            // active only in EDIT mode.
            getCurrentEntity().setActive(entity instanceof EditModeEntity
                    ? (getMode() == MotionView.Mode.PIN || getMode() == MotionView.Mode.EDIT)
                    : getMode() == MotionView.Mode.EDIT);
            getCurrentEntity().setEditMode(getMode() == MotionView.Mode.EDIT);
        } catch (Exception exc) {
            entities.add(entity);
        }
    }

    @Override
    public void redo(List<Entity> entities) {
        entities.remove(entity);
        applied = true;
    }
}
