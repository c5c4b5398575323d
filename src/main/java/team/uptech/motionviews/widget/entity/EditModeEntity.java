package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import java.util.concurrent.ConcurrentHashMap;

import team.uptech.motionviews.viewmodel.EntityBounds;

/**
 * A mask layer in edit mode: between its start and end times, with border points by time besides
 * its dot points.
 */
public class EditModeEntity extends MaskEntity {
    private final long startTime;
    private final long endTime;
    private ConcurrentHashMap<Long, EntityBounds> borders;

    /**
     * A null borders map starts the layer with none.
     */
    public EditModeEntity(long startTime, long endTime, EntityBounds bounds, Rect viewBound, int canvasWidth, int canvasHeight, int number, ConcurrentHashMap<Long, EntityBounds> borders) {
        super(bounds, viewBound, canvasWidth, canvasHeight, number);
        this.startTime = startTime;
        this.endTime = endTime;
        this.borders = borders != null ? borders : new ConcurrentHashMap<>();
    }

    public ConcurrentHashMap<Long, EntityBounds> getBorders() {
        return borders;
    }

    public void setBorders(ConcurrentHashMap<Long, EntityBounds> borders) {
        this.borders = borders;
    }
}
