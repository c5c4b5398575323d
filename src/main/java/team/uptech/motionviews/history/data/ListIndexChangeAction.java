/*
 * Moves an entity to a new index and state as one history step. Redo records the entity's present
 * index and state before applying the new ones, and undo writes the recorded pair back. Redo must
 * run before undo. Until then, undo would restore index 0 and a null state.
 */
package team.uptech.motionviews.history.data;

import java.util.List;

import team.uptech.motionviews.widget.entity.Entity;

public class ListIndexChangeAction extends ListIndexAction {

    int savedIndex = 0;
    Entity.State savedState;
    final Entity.State newState;
    int index;

    public ListIndexChangeAction(Entity entity, Entity.State newState, int index) {
        super(entity);
        this.newState = newState;
        this.index = index;
    }

    @Override
    public void undo(List<Entity> entities) {
        entity.setIndex(savedIndex);
        entity.setState(savedState);
    }

    @Override
    public void redo(List<Entity> entities) {
        savedState = entity.getState();
        savedIndex = entity.getIndex();

        entity.setIndex(index);
        entity.setState(newState);
    }
}
