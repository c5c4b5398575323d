/*
 * Thin wrappers that pass edit values straight to an entity's setters, plus a list that records
 * each added entity; nothing is checked, so every value reaches the entity as given.
 */
package actions;

import java.util.ArrayList;

import team.uptech.motionviews.widget.entity.MaskEntity;
import team.uptech.motionviews.widget.entity.MotionEntity;
import team.uptech.motionviews.widget.entity.ShapeEntity;

/**
 * The edits the overlay applies to an entity, and the entities it added.
 */
public class EditActions {
    /**
     * Keeps every recorded entity in call order; adding the same entity twice stores it twice.
     */
    private final ArrayList<MotionEntity> addedEntities = new ArrayList<>();

    public void recordEntityAdded(MotionEntity entity) {
        addedEntities.add(entity);
    }

    public void applyEntityOp(MotionEntity entity, MaskEntity.ColorMode type) {
        entity.setBlurType(type);
    }

    public void applyEntityOpWithValue(MotionEntity entity, MaskEntity.ColorMode type, int value) {
        // The mode is set before the value.
        entity.setBlurType(type);
        entity.setParam(value);
    }

    public void applyBlurRadius(MotionEntity entity, int value) {
        entity.setBlurRadius(value);
    }

    public void applyEntityParam(MotionEntity entity, int param) {
        entity.setParam(param);
    }

    public void applyShapeType(MotionEntity entity, MaskEntity.MaskShape type) {
        // Any other entity kind is left unchanged.
        if (entity instanceof ShapeEntity) {
            ((ShapeEntity) entity).setShapeType(type);
        }
    }
}
