package team.uptech.motionviews.widget.entity;

public abstract class MaskEntity {
    public enum ColorMode {
        AVERAGE_COLOR(1), CUSTOM_COLOR(2), RANDOM_COLOR(3), GAUSSIAN_BLUR(4), MEDIAN_BLUR(5), BLACK_WHITE(6);

        private final int value;

        ColorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ColorMode fromValue(int value) {
            for (ColorMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return AVERAGE_COLOR;
        }
    }

    public enum MaskShape {
        RECTANGLE(0), ELLIPSE(1);

        private final int value;

        MaskShape(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MaskShape fromValue(int value) {
            return value == ELLIPSE.value ? ELLIPSE : RECTANGLE;
        }
    }
}
