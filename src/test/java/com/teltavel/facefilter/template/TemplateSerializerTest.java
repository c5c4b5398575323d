/*
 * Checks that TemplateSerializer writes a template to a file and reads it back. The first test
 * saves a template named after a .png with five mask layers and a text watermark, and also an
 * empty draft named after a .mp4. It then loads the first file through a listener, reads both
 * headers and filters the saved paths by type. The second test writes a file by hand whose first
 * int is 1 and expects load to report status 1 and deliver no model. Both tests take file
 * locations from Robolectric's application context.
 */
package com.teltavel.facefilter.template;

import static org.junit.Assert.*;

import android.graphics.Rect;

import com.teltavel.facefilter.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import team.uptech.motionviews.viewmodel.EntityBounds;
import team.uptech.motionviews.viewmodel.TextLayer;
import team.uptech.motionviews.viewmodel.TextStyle;
import team.uptech.motionviews.widget.entity.*;

@RunWith(RobolectricTestRunner.class)
public class TemplateSerializerTest {

    /**
     * Builds a one-entry map keyed 40 whose bounds derive from v, so each layer gets distinct
     * points; v = 0.1f gives (0.1, 0.2, 0.2, 0.3). Calling it again with the same v rebuilds the
     * expected bounds for a sameBounds check.
     */
    static ConcurrentHashMap<Long, EntityBounds> pts(float v) {
        ConcurrentHashMap<Long, EntityBounds> m = new ConcurrentHashMap<>();
        m.put(40L, new EntityBounds(v, v + 0.1f, 0.2f, 0.3f));
        return m;
    }

    /**
     * Keeps the last model and status it receives. The test reads them right after load returns,
     * so it relies on load calling back before it returns.
     */
    static class Result implements TemplateSerializer.Listener {
        TemplateModel model;
        int status;
        public void onTemplateLoaded(TemplateModel t) { model = t; }
        public void onStatus(int s) { status = s; }
        public float getScale() { return 1f; }
    }

    @Test
    public void saveLoadHeaderAndFilter() throws Exception {
        File dir = FileUtils.getProjectsDir(RuntimeEnvironment.getApplication());
        List<MaskEntity> layers = new ArrayList<>();
        EditModeEntity edit = new EditModeEntity(-1L, -1L, new EntityBounds(), new Rect(), 1, 1, 1, pts(0.5f));
        layers.add(edit);
        layers.add(new RectMaskEntity(new EntityBounds(), new Rect(), 1, 1, 2));
        layers.add(new OvalMaskEntity(new EntityBounds(), new Rect(), 1, 1, 3));
        layers.add(new FreeformMaskEntity(new EntityBounds(), new Rect(), 1, 1, 4));
        layers.add(new RectMaskEntity(new EntityBounds(), new Rect(), 1, 1, 5)); // no points: not written
        // Each row is {mask type, value}. The loop sets the value as colour, blur radius and
        // effect level alike, and the later check reads only the field that row is meant to test.
        int[][] kinds = {{1, 0}, {2, 0xFF00FF00}, {4, 9}, {6, 3}};
        // Only the first four layers are set up, so the fifth keeps no points and is left out of
        // the file.
        for (int i = 0; i < 4; i++) {
            MaskEntity m = layers.get(i);
            m.setPoints(pts(i / 10f), null);
            m.setMaskType(kinds[i][0]);
            m.setCustomColor(kinds[i][1]);
            m.setBlurRadius(kinds[i][1]);
            m.setEffectLevel(kinds[i][1]);
            m.setRevision(2);
        }
        TextLayer text = new TextLayer();
        text.setText("mark");
        TextStyle style = new TextStyle();
        style.setColor(0xFF112233);
        style.setSize(0.2f);
        style.setFontName("Sérif");
        text.setFont(style);
        text.setX(0.3f);
        // The trailing 7, 8 and 3 come back as id, client id and sticker version.
        TemplateModel out = new TemplateModel(new File(dir, "p1").getPath(), "/m/photo.png", layers, TemplateModel.Type.TEMPLATE, 7, 8, 3);
        out.setHasBackground(true);
        out.setWatermark(new WatermarkEntity(text, null, 1, 1, null, -1));
        TemplateSerializer ser = new TemplateSerializer();
        ser.save(out);
        // This second file is only used for the header and path-filter checks below.
        new TemplateSerializer().save(new TemplateModel(new File(dir, "p2").getPath(), "/m/clip.mp4", new ArrayList<>(), TemplateModel.Type.DRAFT, 1, 1, 1));

        Result r = new Result();
        ser.setUseSettings(true);
        ser.load(out.getFilePath(), r);
        TemplateModel in = r.model;
        assertEquals("/m/photo.png", in.getName());
        assertEquals(TemplateModel.Type.TEMPLATE, in.getType());
        assertEquals(7, in.getId());
        assertEquals(8, in.getClientId());
        assertEquals(3, in.getStickerVersion());
        // Five layers were saved, but only four come back, because the fifth had no points.
        assertEquals(4, in.getStickers().size());
        Class<?>[] types = {EditModeEntity.class, RectMaskEntity.class, OvalMaskEntity.class, FreeformMaskEntity.class};
        for (int i = 0; i < 4; i++) {
            MaskEntity m = in.getStickers().get(i);
            assertEquals(types[i], m.getClass());
            assertEquals(kinds[i][0], m.getMaskType().getValue());
            // Index 1 reads the custom colour (0xFF00FF00), index 2 the blur radius (9), and
            // indexes 0 and 3 the effect level (0 and 3).
            int value = i == 1 ? m.getCustomColor() : i == 2 ? m.getBlurRadius() : m.getEffectLevel();
            assertEquals(kinds[i][1], value);
            assertEquals(2, m.getRevision().getValue());
            assertTrue(m.getPoints().get(40L).sameBounds(pts(i / 10f).get(40L)));
        }
        // The edit layer's borders were given to its constructor as pts(0.5f), apart from the
        // points set in the loop, so they must survive separately.
        assertTrue(((EditModeEntity) in.getStickers().get(0)).getBorders().get(40L).sameBounds(pts(0.5f).get(40L)));
        TextLayer wm = in.getWatermark().getTextLayer();
        assertEquals("mark", wm.getText());
        assertEquals(0.3f, wm.getX(), 0f);
        assertEquals(0xFF112233, wm.getFont().getColor());
        assertEquals(0.2f, wm.getFont().getSize(), 0f);
        assertEquals("Sérif", wm.getFont().getFontName());

        // The test expects the .png template's header to come back as a PhotoTemplate that reports
        // four layers, and the .mp4 draft's header as a VideoTemplate.
        TemplateModel head = ser.readHeader(out.getFilePath());
        assertTrue(head instanceof PhotoTemplate);
        assertEquals("/m/photo.png", head.getName());
        assertEquals(4, head.getLayerCount());
        assertTrue(ser.readHeader(new File(dir, "p2").getPath()) instanceof VideoTemplate);

        List<String> paths = FileUtils.listFiles(dir, -1);
        // Both files sit in the projects directory, and each type filter must keep exactly the one
        // path of its own type.
        assertEquals(Arrays.asList(out.getFilePath()), TemplateSerializer.filterPathsByType(paths, TemplateModel.Type.TEMPLATE));
        assertEquals(Arrays.asList(new File(dir, "p2").getPath()), TemplateSerializer.filterPathsByType(paths, TemplateModel.Type.DRAFT));
    }

    @Test
    public void versionOneIsReportedNotLoaded() throws Exception {
        // The file holds only the int 1 and a boolean; load must report status 1 and hand no model
        // to onTemplateLoaded.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old");
        try (DataOutputStream os = new DataOutputStream(new FileOutputStream(f))) {
            os.writeInt(1);
            os.writeBoolean(false);
        }
        Result r = new Result();
        new TemplateSerializer().load(f.getPath(), r);
        assertEquals(1, r.status);
        assertNull(r.model);
    }
}
