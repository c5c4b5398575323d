/*
 * Immutable holder pairing a label with a packed colour and a style index, all fixed by the
 * constructor and only read back through getters.
 */
package team.uptech.motionviews.ui.items;

class ColorOption {

    private final int colorValue;
    private final String label;
    private final int styleIndex;



    public ColorOption(String label,int colorValue,int  styleIndex) {
        this.label = label;
        this.colorValue = colorValue;
        this.styleIndex = styleIndex;
    }





    public int getColorValue() { return this.colorValue; }

    public String getLabel() { return this.label; }


    public int getStyleIndex() { return this.styleIndex; }
}
