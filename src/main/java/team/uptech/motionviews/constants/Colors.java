/*
 * Fixed packed ARGB colour ints, alpha in the top byte, that the editable keyframe track hands to
 * Paint.setColor when choosing fills from its fresh, active and highlighted flags.
 */
package team.uptech.motionviews.constants;

public class Colors {

    final public static int COLOR_01 = 0xB390D6A7;
    final public static int COLOR_02 = 0x26F09999;
    final public static int COLOR_03 = 0x66EDF5ED;
    final public static int COLOR_04 = 0xFFFFFF;
    final public static int COLOR_05 = 0xB3FBFCAE;
    final public static int COLOR_06 = 0xFFEDF4ED;
    final public static int COLOR_07 = 0xE6F09999;
    final public static int COLOR_08 = 0xD90A0908;
    final public static int COLOR_09 = 0xE60A0908;
    final public static int COLOR_10 = 0xFFFFFFFA;
    final public static int COLOR_11 = 0xE690D6A7;
    final public static int COLOR_12 = 0x2690D6A7;
    final public static int COLOR_13 = 0xB3F09999;
    final public static int COLOR_14 = 0xE6FBFCAE;
    final public static int COLOR_15 = 0x26FBFCAE;






    /**
     * The class holds no instance state, so an instance carries nothing beyond the static
     * constants.
     */
    public Colors() { }
}
