package team.uptech.motionviews.widget.entity;

import android.graphics.Rect;

import com.teltavel.facefilter.SettingActivity;

import team.uptech.motionviews.viewmodel.TextLayer;
import team.uptech.motionviews.viewmodel.TextStyle;

/**
 * The watermark of a project: its text layer and whether it is hidden.
 */
public class WatermarkEntity {
    private final TextLayer textLayer;
    private boolean watermarkHidden;

    /**
     * The view bound, canvas size, font source and image source belong to the editor's drawing; a
     * saved watermark keeps its text layer only.
     */
    public WatermarkEntity(TextLayer textLayer, Rect viewBound, int canvasWidth, int canvasHeight, Object fontProvider, int imageSource) {
        this.textLayer = textLayer;
    }

    /**
     * A text layer from the watermark settings: the name, and the font and colour that a new
     * TextStyle takes from them.
     */
    public static TextLayer createDefaultLayer() {
        TextLayer layer = new TextLayer();
        layer.setFont(new TextStyle());
        layer.setText(SettingActivity.watermarkName);
        return layer;
    }

    public TextLayer getTextLayer() {
        return textLayer;
    }

    public void setWatermarkHidden(boolean watermarkHidden) {
        this.watermarkHidden = watermarkHidden;
    }
}
