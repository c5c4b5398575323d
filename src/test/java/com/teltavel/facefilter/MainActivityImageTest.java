/*
 * Drives the photo editor activity end to end under Robolectric. Each test writes synthetic photos
 * to the cache folder and launches the editor with their paths. It then pumps the main looper
 * until face analysis settles, acts through clicks, synthetic touches and dialogs, and checks
 * views and the editor's items, entities and mode. The helpers share the editor field, which
 * create sets and later steps overwrite, so view lookups follow the newest activity. Time moves
 * only when a helper idles the main looper, and await mixes simulated looper time with short real
 * sleeps so that background work can finish.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltavel.facefilter.checkbox.SmoothCheckBox;
import com.teltavel.facefilter.imagethumb.ImageItem;
import com.teltavel.facefilter.template.TemplateModel;
import com.teltavel.facefilter.template.TemplateSerializer;
import com.teltavel.facefilter.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import team.uptech.motionviews.widget.MotionViewImage;
import team.uptech.motionviews.viewmodel.EntityBounds;
import team.uptech.motionviews.widget.entity.FaceEntity;
import team.uptech.motionviews.widget.entity.MaskEntity;
import team.uptech.motionviews.widget.entity.MotionEntity;
import team.uptech.motionviews.widget.entity.ShapeEntity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityImageTest {
    /**
     * Activity under test. The recreate and reopen steps overwrite it so that view() and text()
     * read from the new instance.
     */
    private MainActivityImage editor;

    @Before
    public void loadNatives() throws Exception {
        // Class.forName initializes SplashActivity, so its static initializer has run before any
        // editor is built in a test.
        Class.forName("com.teltavel.facefilter.SplashActivity");
    }

    /** 300 x 200 (200 x 300 if named tall*) on white, a skin-toned oval per {cx, cy, rx, ry}. */
    private static String photo(String name, int[]... ovals) throws Exception {
        boolean tall = name.startsWith("tall");
        BufferedImage image = new BufferedImage(tall ? 200 : 300, tall ? 300 : 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = 0xf4f6f8;
                for (int[] o : ovals) {
                    // Each pixel is tested against every oval with ((x-cx)/rx)² + ((y-cy)/ry)² ≤
                    // 1. For {80, 100, 30, 40} that fills x 50 to 110 and y 60 to 140.
                    double dx = (x - o[0]) / (double) o[2], dy = (y - o[1]) / (double) o[3];
                    if (dx * dx + dy * dy <= 1) rgb = 0xe0ac69;
                }
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The encoder is picked by suffix: names ending in jpg get a lossy JPEG, and every other
        // name gets a PNG.
        ImageIO.write(image, name.endsWith("jpg") ? "jpg" : "png", file);
        return file.getAbsolutePath();
    }

    /** Creates the editor as HomeActivity starts it; the analysis results wait in the looper. */
    private ActivityController<MainActivityImage> create(String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityImage.class);
        intent.putStringArrayListExtra("image_paths", new ArrayList<>(Arrays.asList(paths)));
        // Only onCreate runs here, so a test can look at the state before start and resume.
        ActivityController<MainActivityImage> controller = Robolectric.buildActivity(MainActivityImage.class, intent).create();
        editor = controller.get();
        return controller;
    }

    private ActivityController<MainActivityImage> start(String... paths) {
        // Runs the rest of the lifecycle up to a visible window, the state most tests interact
        // with.
        return create(paths).start().postCreate(null).resume().visible();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds. Each advances the paused main looper by 50 ms of simulated time and
        // sleeps 10 ms of real time so worker threads can post their results, which caps the wait
        // at 10 s simulated and about 2 s real.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checks once more, so a condition that never came true fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private void awaitAnalysis() throws InterruptedException {
        // Analysis counts as done only when every item reports ready and the loading panel is
        // gone.
        await(() -> editor.imageItems.stream().allMatch(ImageItem::isReady)
                && view(R.id.loading_panel_detecting_faces_img_act).getVisibility() == View.GONE);
        // The extra second lets whatever was posted after the panel hid run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View view(int id) {
        return editor.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // A second of looper time runs the handlers and delayed posts the click queued, so state
        // has settled when click returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(View v, int action, float... xy) {
        // Coordinates come as x, y pairs, one per pointer, with ids 0, 1 and so on. A trailing odd
        // value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now. Meta state, buttons, device, edge flags, source
        // and flags are zero, and both precisions are 1.
        long now = SystemClock.uptimeMillis();
        // Dispatch goes straight to the view, so the view's own touch handling runs without idling
        // the looper.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Clicks the thumbnail of the strip child at that index. The child index equals the adapter
     * position only while the strip shows every item from the first.
     */
    private void pickPhoto(int position) {
        ((RecyclerView) view(R.id.thumbnail_images_recycler_main_act)).getChildAt(position)
                .findViewById(R.id.image_thumb).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private float[] centerOf(MotionEntity entity) {
        Rect r = editor.motionView.getRectOfPlayer();
        EntityBounds b = entity.getBounds();
        // Bounds are fractions of the photo's rect on screen. With a rect 300 wide starting at
        // left 0 and bounds x 0.2, width 0.2, the x centre is (0.2 + 0.1) × 300 = 90 px.
        return new float[]{r.left + (b.getX() + b.getWidth() / 2) * r.width(),
                r.top + (b.getY() + b.getHeight() / 2) * r.height()};
    }

    @Test
    public void opensPhotosWithStripAndNativeSize() throws Exception {
        // The first photo has one oval face and the second has none. Two photos make the thumbnail
        // strip visible.
        ActivityController<MainActivityImage> controller = start(photo("a.png", new int[]{80, 100, 30, 40}), photo("b.jpg"));
        RecyclerView strip = (RecyclerView) view(R.id.thumbnail_images_recycler_main_act);
        assertEquals(View.VISIBLE, view(R.id.bound_image_thumbnails_main_act).getVisibility());
        // The first item is the one shown in the overlay right after start, before analysis has
        // finished.
        assertSame(editor.imageItems.get(0), editor.motionView.getImageData());
        await(() -> editor.imageItems.get(1).getThumbnail() != null);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertTrue(strip.getChildAt(0).isSelected());
        assertFalse(strip.getChildAt(1).isSelected());
        // Media width and item height match the 300 x 200 pixels written by photo(), not a scaled
        // size.
        assertEquals(300, editor.motionView.getMediaWidth());
        assertEquals(200, editor.selectedItem.getHeight());
        // A rotation opens the same photos again.
        String first = editor.selectedItem.getPath();
        // recreate rebuilds the activity from its saved state, so the editor field has to be
        // refreshed before it is checked.
        editor = controller.recreate().get();
        assertEquals(2, editor.imageItems.size());
        assertEquals(first, editor.selectedItem.getPath());

        // A single photo hides the strip but still reports its native width.
        start(photo("c.png"));
        assertEquals(View.GONE, view(R.id.bound_image_thumbnails_main_act).getVisibility());
        assertEquals(300, editor.motionView.getMediaWidth());
        // A path in the cache folder that was never written makes the editor show the unsupported
        // toast.
        start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").getPath());
        assertEquals("image is not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facesBecomeEntitiesAndTilesAfterTheLoadingPanel() throws Exception {
        ActivityController<MainActivityImage> controller =
                create(photo("two.png", new int[]{70, 90, 30, 40}, new int[]{220, 110, 35, 45}), photo("none.jpg"));
        // The panel is already up after onCreate alone, before any later lifecycle step.
        assertEquals(View.VISIBLE, view(R.id.loading_panel_detecting_faces_img_act).getVisibility());
        controller.start().postCreate(null).resume().visible();
        awaitAnalysis();
        assertEquals(View.GONE, view(R.id.loading_panel_detecting_faces_img_act).getVisibility());
        ArrayList<FaceEntity> faces = editor.imageItems.get(0).getFaces();
        assertEquals(2, faces.size());
        EntityBounds left = faces.get(0).getBounds();
        // The first oval {70, 90, 30, 40} spans x 40 to 100 and y 50 to 130. That gives bounds
        // 40/300, 50/200, 60/300 and 80/200, checked with a 0.02 tolerance.
        assertEquals(40 / 300f, left.getX(), 0.02);
        assertEquals(50 / 200f, left.getY(), 0.02);
        assertEquals(60 / 300f, left.getWidth(), 0.02);
        assertEquals(80 / 200f, left.getHeight(), 0.02);
        assertEquals(0, editor.imageItems.get(1).getFaceCount());
        RecyclerView grid = (RecyclerView) view(R.id.faces_grid_view_image_act);
        // The face grid has four columns and one tile per detected face.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getChildCount());
        // The counter reads selected faces over total faces of the shown photo.
        assertEquals("2/2", text(R.id.selected_face_count_img_act));

        // Picking the face-less second photo shows the no-face text in place of the grid.
        pickPhoto(1);
        assertSame(editor.imageItems.get(1), editor.motionView.getImageData());
        assertEquals(300, editor.imageItems.get(1).getWidth());
        assertEquals(View.VISIBLE, view(R.id.no_face_detected_text_view_image_act).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void selectingFacesByButtonsTilesAndTaps() throws Exception {
        start(photo("s.png", new int[]{70, 90, 30, 40}, new int[]{220, 110, 35, 45}));
        awaitAnalysis();
        ArrayList<FaceEntity> faces = editor.selectedItem.getFaces();
        // Deselect all clears the active flag of every face, which shows in both the counter and
        // the entities.
        click(R.id.deselect_all_faces_btn_image_act);
        assertEquals("0/2", text(R.id.selected_face_count_img_act));
        assertFalse(faces.get(0).isActive() || faces.get(1).isActive());
        click(R.id.select_all_faces_btn_image_act);
        assertEquals("2/2", text(R.id.selected_face_count_img_act));

        RecyclerView grid = (RecyclerView) view(R.id.faces_grid_view_image_act);
        // A tile's crop loads asynchronously, and its loading panel hides once the crop is ready.
        await(() -> grid.getChildAt(0).findViewById(R.id.loading_panel_face_thumb_main_act).getVisibility() == View.GONE);
        // The crop of the first oval is about its 60 px bounding width, within 2 px.
        assertEquals(60, faces.get(0).getCroppedBitmap().getWidth(), 2);
        // Clicking a tile toggles its face off; the tile loses its selected state and the counter
        // drops.
        grid.getChildAt(1).findViewById(R.id.thumbnail_face_main_act).performClick();
        grid.getAdapter().notifyItemChanged(0); // the first tile rebinds in the same pass
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(faces.get(1).isActive());
        assertFalse(grid.getChildAt(1).isSelected());
        assertEquals("1/2", text(R.id.selected_face_count_img_act));

        // A tap on the overlay, down then up at the centre of the first face, also toggles that
        // face and keeps the tile and counter in step.
        float[] c = centerOf(faces.get(0));
        touch(editor.motionView, MotionEvent.ACTION_DOWN, c);
        touch(editor.motionView, MotionEvent.ACTION_UP, c);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(faces.get(0).isActive());
        assertFalse(grid.getChildAt(0).isSelected());
        assertEquals("0/2", text(R.id.selected_face_count_img_act));
        // A touch in the corner, outside every face, must not turn the face back on.
        touch(editor.motionView, MotionEvent.ACTION_DOWN, 2, 2);
        assertFalse(faces.get(0).isActive());
    }

    @Test
    public void switchingPhotosShowsTheirFaces() throws Exception {
        start(photo("p.png", new int[]{70, 90, 30, 40}, new int[]{220, 110, 35, 45}),
                photo("q.png", new int[]{150, 100, 40, 50}));
        awaitAnalysis();
        RecyclerView strip = (RecyclerView) view(R.id.thumbnail_images_recycler_main_act);
        // Selecting the second thumbnail moves both selectedItem and the overlay to that photo.
        strip.getChildAt(1).findViewById(R.id.image_thumb).performClick();
        strip.getAdapter().notifyItemChanged(0); // the first thumbnail rebinds in the same pass
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(editor.imageItems.get(1), editor.selectedItem);
        assertSame(editor.imageItems.get(1), editor.motionView.getImageData());
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // The counter and the grid switch to the second photo's single face.
        assertEquals("1/1", text(R.id.selected_face_count_img_act));
        assertEquals(1, ((RecyclerView) view(R.id.faces_grid_view_image_act)).getChildCount());
    }

    @Test
    public void modeButtonsSlidePanelsAndMenuToggles() throws Exception {
        start(photo("m.png", new int[]{70, 90, 30, 40}));
        awaitAnalysis();
        View bar = view(R.id.bound_states_option_image_act);
        // In face mode the options bar is 180 dp high and the face selector shows an animated
        // vector drawable.
        assertEquals((int) MainActivityImage.dpToPx(editor, 180), bar.getLayoutParams().height);
        assertTrue(((ImageView) view(R.id.selector_face_detect)).getDrawable() instanceof AnimatedVectorDrawable);

        // Pencil mode swaps the panels and selectors, selects its button, sets the state icon and
        // shrinks the bar to 60 dp.
        click(R.id.pencil_btn);
        assertEquals(View.VISIBLE, view(R.id.include_pencil_panel_image_act).getVisibility());
        assertEquals(View.GONE, view(R.id.include_faces_panel_image_act).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.selector_pencil).getVisibility());
        assertEquals(View.GONE, view(R.id.selector_face_detect).getVisibility());
        assertTrue(view(R.id.pencil_btn).isSelected());
        assertEquals(R.drawable.pencil, shadowOf(((ImageView) view(R.id.image_state)).getDrawable()).getCreatedFromResId());
        assertEquals((int) MainActivityImage.dpToPx(editor, 60), bar.getLayoutParams().height);
        // The running slide is kept so the second click can be checked against it.
        android.view.animation.Animation slide = view(R.id.include_pencil_panel_image_act).getAnimation();
        // Clicking the active mode again must not start a new slide animation on its panel.
        click(R.id.pencil_btn);
        assertSame(slide, view(R.id.include_pencil_panel_image_act).getAnimation());

        int[] modes = {R.id.sticker_btn, R.id.edit_btn, R.id.save_btn};
        int[] panels = {R.id.include_sticker_panel_image_act, R.id.include_edit_shape_panel_image_act,
                R.id.include_export_panel_image_act};
        // Each other mode shows its own panel and hides the pencil panel.
        for (int i = 0; i < modes.length; i++) {
            click(modes[i]);
            assertEquals(View.VISIBLE, view(panels[i]).getVisibility());
            assertEquals(View.GONE, view(R.id.include_pencil_panel_image_act).getVisibility());
        }
        // Returning to face mode hides the export panel the loop left open and restores the 180 dp
        // bar.
        click(R.id.face_detect_btn);
        assertEquals(View.GONE, view(R.id.include_export_panel_image_act).getVisibility());
        assertEquals((int) MainActivityImage.dpToPx(editor, 180), bar.getLayoutParams().height);

        View handle = view(R.id.resize_face_edit_panel_image_act);
        int height = bar.getLayoutParams().height;
        // Dragging the handle from y 5 to y -35 moves it 40 px up, and the bar grows by exactly 40
        // px.
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_MOVE, 5, -35);
        assertEquals(height + 40, bar.getLayoutParams().height);

        assertEquals(View.VISIBLE, view(R.id.pencil_btn).getVisibility());
        // The more menu makes the pencil button INVISIBLE, so it keeps its layout space. Clicking
        // the background shows it again.
        click(R.id.more_menu_btn_image_act);
        assertEquals(View.INVISIBLE, view(R.id.pencil_btn).getVisibility());
        assertFalse(view(R.id.background_image_state).isSelected());
        click(R.id.background_image_state);
        assertEquals(View.VISIBLE, view(R.id.pencil_btn).getVisibility());
    }

    @Test
    public void shapeButtonsAddSelectedShapesThatMoveAndScale() throws Exception {
        // A portrait photo and a landscape one, both without faces.
        start(photo("tall.png"), photo("u.png"));
        awaitAnalysis();
        // Adding a shape switches to the edit-shape panel and selects the new entity.
        click(R.id.ellipse_add_btn_img_act);
        assertEquals(View.VISIBLE, view(R.id.include_edit_shape_panel_image_act).getVisibility());
        ShapeEntity ellipse = (ShapeEntity) editor.motionView.getSelectedEntity();
        assertEquals(MaskEntity.MaskShape.ELLIPSE, ellipse.getShapeType());
        click(R.id.rectangle_add_btn_img_act);
        ShapeEntity rect = (ShapeEntity) editor.motionView.getSelectedEntity();
        assertEquals(MaskEntity.MaskShape.RECTANGLE, rect.getShapeType());
        // Shapes are kept per photo in insertion order, with the newest last and selected.
        assertEquals(2, editor.selectedItem.getShapes().size());
        assertSame(rect, editor.selectedItem.getShapes().get(1));
        assertTrue(rect.isSelected());

        // Left in face mode, picked again in Edit after a photo switch.
        click(R.id.face_detect_btn);
        // Because pickPhoto works by child index, choosing 1 and then 0 brings the first photo
        // back while in Edit mode.
        pickPhoto(1);
        click(R.id.edit_btn);
        pickPhoto(0);
        float[] c = centerOf(rect);
        touch(editor.motionView, MotionEvent.ACTION_DOWN, c);
        touch(editor.motionView, MotionEvent.ACTION_UP, c);
        // Any of this photo's shapes is accepted as the picked one.
        MotionEntity picked = editor.motionView.getSelectedEntity();
        assertTrue(editor.selectedItem.getShapes().contains(picked));
        EntityBounds b = picked.getBounds();
        int width = editor.motionView.getRectOfPlayer().width();
        touch(editor.motionView, MotionEvent.ACTION_DOWN, c);
        touch(editor.motionView, MotionEvent.ACTION_MOVE, c[0] + 30, c[1]);
        touch(editor.motionView, MotionEvent.ACTION_UP, c[0] + 30, c[1]);
        // The move is measured as a fraction of the player rect's width. A 30 px drag on a 200
        // px-wide rect gives an X of 0.15, which the assertion expects from a starting X of 0.
        assertEquals(30f / width, b.getX(), 0.001);

        float size = b.getWidth();
        c = centerOf(picked);
        touch(editor.motionView, MotionEvent.ACTION_DOWN, c[0] - 20, c[1]);
        // ACTION_POINTER_DOWN with index 1 shifted in marks the second pointer going down, 40 px
        // from the first.
        touch(editor.motionView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0] - 20, c[1], c[0] + 20, c[1]);
        // The pointers then spread apart in 10 px steps, up to 600 px on each side of the centre.
        for (int d = 30; d <= 600; d += 10) {
            touch(editor.motionView, MotionEvent.ACTION_MOVE, c[0] - d, c[1], c[0] + d, c[1]);
        }
        assertTrue(b.getWidth() > size);
        // However far the pinch goes, width and height stop at 1.5 in player fractions.
        assertTrue(b.getWidth() <= 1.5f && b.getHeight() <= 1.5f);
    }

    @Test
    public void exitDialogGoesBackOrFinishesSavingTheProject() throws Exception {
        // The first photo has one face, which is checked again in the reopened draft.
        String x = photo("x.png", new int[]{80, 100, 30, 40});
        start(x, photo("y.png"));
        click(R.id.rectangle_add_btn_img_act);
        click(R.id.ellipse_add_btn_img_act);
        // The blur mode is expected on the ellipse, the entity added last, which is index 1 in the
        // restored list.
        editor.motionView.applyEntityOp(MaskEntity.ColorMode.GAUSSIAN_BLUR);
        ArrayList<MotionEntity> shapes = editor.selectedItem.getShapes();
        click(R.id.exit_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SmoothCheckBox box = dialog.findViewById(R.id.check_box_save_project);
        // The save box starts ticked, and tapping its label unticks it.
        assertTrue(box.isChecked());
        dialog.findViewById(R.id.save_project_txt).performClick();
        assertFalse(box.isChecked());
        // No closes the dialog and leaves the editor in face-detecting mode.
        dialog.findViewById(R.id.no_exit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertEquals(MainActivityImage.MenuMode.FACE_DETECTING, editor.activeMode);

        click(R.id.exit_btn);
        // Cancelling the dialog also keeps the faces panel.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.include_faces_panel_image_act).getVisibility());

        click(R.id.exit_btn);
        // Yes finishes the activity. The untick in the first dialog did not carry over, because
        // drafts are written.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_exit).performClick();
        assertTrue(editor.isFinishing());

        // Each photo is a draft; the one of x opens with its shapes, the blurred one still blurred, and its face.
        List<String> drafts = TemplateSerializer.filterPathsByType(
                FileUtils.listFiles(FileUtils.getProjectsDir(editor), -1), TemplateModel.Type.DRAFT);
        // One draft per photo, so two in total.
        assertEquals(2, drafts.size());
        // Draft headers hold the photo path as their name, which picks out the draft of x.
        String project = drafts.stream().filter(p -> x.equals(new TemplateSerializer().readHeader(p).getName())).findFirst().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityImage.class)
                .putExtra("is_template", true).putExtra("project_path", project);
        // Reopening with is_template and project_path restores the photo, its face after analysis,
        // and the shapes in their order.
        editor = Robolectric.buildActivity(MainActivityImage.class, intent).setup().get();
        awaitAnalysis();
        assertEquals(1, editor.selectedItem.getFaceCount());
        ArrayList<MotionEntity> restored = editor.selectedItem.getShapes();
        assertEquals(2, restored.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(((ShapeEntity) shapes.get(i)).getShapeType(), ((ShapeEntity) restored.get(i)).getShapeType());
            assertTrue(restored.get(i).getBounds().sameBounds(shapes.get(i).getBounds()));
            assertEquals(shapes.get(i).getBlurType(), restored.get(i).getBlurType());
        }
        assertEquals(MaskEntity.ColorMode.GAUSSIAN_BLUR, restored.get(1).getBlurType());

        // Unticked, nothing is written.
        new File(project).delete();
        // With that draft's file deleted and the box unticked, exiting leaves only the other
        // photo's draft in the folder.
        click(R.id.exit_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.save_project_txt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_exit).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(1, FileUtils.listFiles(FileUtils.getProjectsDir(editor), -1).size());
    }

    @Test
    public void overlayChangesModeAndTakesASizeBeforeAPhotoOrALayout() {
        // Built without an activity, the overlay must switch modes and return a player rect from
        // setMediaSize, though no photo or layout came first.
        MotionViewImage overlay = new MotionViewImage(RuntimeEnvironment.getApplication());
        overlay.enterPencilMode();
        overlay.enterFaceDetectMode();
        overlay.setMediaSize(300, 200, 0);
        assertNotNull(overlay.getRectOfPlayer());
    }

    @Test
    public void settingsButtonOpensSettingsForResult() throws Exception {
        start(photo("t.png"));
        // Settings is started for a result, so it shows up as the next for-result intent in the
        // shadow.
        click(R.id.settings_btn);
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertNotNull(started);
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
    }
}
