package geometry;

import android.graphics.PointF;

import team.uptech.motionviews.viewmodel.EntityBounds;

public class GeometryUtils {
    /**
     * Whether the point lies in the box of the bounds turned by angle degrees about its centre.
     * Point and bounds are in the same units (fractions of the player rect).
     */
    public static boolean isPointInside(PointF point, EntityBounds bounds, float angle) {
        float centerX = bounds.getX() + bounds.getWidth() / 2;
        float centerY = bounds.getY() + bounds.getHeight() / 2;
        // Turning the point back by the angle puts it in the box's unturned frame.
        double radians = Math.toRadians(-angle);
        double dx = point.x - centerX;
        double dy = point.y - centerY;
        double x = dx * Math.cos(radians) - dy * Math.sin(radians);
        double y = dx * Math.sin(radians) + dy * Math.cos(radians);
        return Math.abs(x) <= bounds.getWidth() / 2 && Math.abs(y) <= bounds.getHeight() / 2;
    }
}
