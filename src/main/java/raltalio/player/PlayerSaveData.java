/*
 * Maps encoder types to integer codes.
 */
package raltalio.player;

public class PlayerSaveData {
    public enum EncoderType {
        SW(0), HW(1);

        private final int value;

        EncoderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static EncoderType fromValue(int value) {
            // Only 1 gives HW; every other code, negatives included, gives SW.
            return value == HW.value ? HW : SW;
        }
    }
}
