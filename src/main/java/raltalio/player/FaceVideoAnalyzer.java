/*
 * Two enums that map integer codes to analysis modes and backends, and back.
 */
package raltalio.player;

public class FaceVideoAnalyzer {
    public enum AnalysisMode {
        SERENE(0), MODERATE(1), CHAOTIC(2);

        private final int value;

        AnalysisMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Here the index equals getValue, since the values 0, 1, 2 follow declaration order.
         */
        public int getIndex() {
            return ordinal();
        }

        public static AnalysisMode fromValue(int value) {
            for (AnalysisMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            // An unknown code such as 5 gives CHAOTIC rather than an error.
            return CHAOTIC;
        }
    }

    public enum Backend {
        CPU(0), OPENCL(1), OPENCL_FP16(2), VULKAN(3);

        private final int value;

        Backend(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Backend fromValue(int value) {
            for (Backend backend : values()) {
                if (backend.value == value) {
                    return backend;
                }
            }
            // An unknown code falls back to CPU.
            return CPU;
        }
    }
}
