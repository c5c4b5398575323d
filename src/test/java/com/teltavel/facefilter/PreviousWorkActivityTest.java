/*
 * Tests the saved-projects screen under Robolectric against real project files. The setup writes
 * two drafts and one template through the serializer, then starts the activity and waits until the
 * drafts tab has loaded. The helpers find each tab's page by its fragment argument and reach list
 * items through their view holders. They wait by mixing simulated looper time with real sleeps,
 * because part of the loading runs on other threads. Tests select items, answer confirmation
 * dialogs, and check the side panel, file deletions and the editor intent, which one test then
 * opens in the editor itself.
 */
package com.teltavel.facefilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.teltavel.facefilter.li.FileHelper;
import com.teltavel.facefilter.previousproject.PreviousWorkActivity;
import com.teltavel.facefilter.previousproject.ProjectAdapter;
import com.teltavel.facefilter.template.PhotoTemplate;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import team.uptech.motionviews.viewmodel.EntityBounds;
import team.uptech.motionviews.widget.entity.*;

@RunWith(RobolectricTestRunner.class)
public class PreviousWorkActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The projects folder, the two media files and the three project files written in setup. Tests
     * check whether these still exist after deletes.
     */
    private File dir, a, b, d1, d2, t1;
    private PreviousWorkActivity act;
    private ActivityController<PreviousWorkActivity> ctl;

    /**
     * A 60 x 40 PNG with one coloured pixel, enough to decode as a thumbnail.
     */
    private static File png(File f) throws Exception {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xe0ac69);
        ImageIO.write(image, "png", f);
        return f;
    }

    private File project(String name, String media, TemplateModel.Type type, MaskEntity... layers) {
        File f = new File(dir, name);
        // Saved through the serializer, the same path the app reads back, with the layers in the
        // given order.
        new TemplateSerializer().save(new TemplateModel(f.getPath(), media, new ArrayList<>(List.of(layers)), type, 1, 1, 1));
        return f;
    }

    private static MaskEntity layer(MaskEntity m, float r, float bo, float l, float t) {
        // Each layer gets bounds under keys 90 and 0. The editor later opens the shapes at the
        // key-0 bounds, as openStartsEditorWithMediaAndShapes checks.
        m.getPoints().put(90L, new EntityBounds(0.9f, 0.9f, 0.1f, 0.1f));
        m.getPoints().put(0L, new EntityBounds(r, bo, l, t));
        return m;
    }

    /** Drafts d1 (media in the output folder, a rectangle and an oval) and d2 (media gone); template t1 (media beside it). */
    @Before
    public void projects() throws Exception {
        FileHelper.init(app);
        dir = FileUtils.getProjectsDir(app);
        // a.png sits in the output folder, so deleting d1 must delete it too. b.png sits in the
        // projects folder and must survive the deletion of t1.
        a = png(new File(FileHelper.getOutputDirectory(), "a.png"));
        b = png(new File(dir, "b.png"));
        d1 = project("d1", a.getPath(), TemplateModel.Type.DRAFT,
                layer(new RectMaskEntity(new EntityBounds(), new Rect(), 1, 1, 1), 0.1f, 0.2f, 0.3f, 0.4f),
                layer(new OvalMaskEntity(new EntityBounds(), new Rect(), 1, 1, 2), 0.5f, 0.4f, 0.2f, 0.3f));
        // d2 points at a file that is never written, so its item shows the placeholder.
        d2 = project("d2", new File(dir, "gone.png").getPath(), TemplateModel.Type.DRAFT);
        t1 = project("t1", b.getPath(), TemplateModel.Type.TEMPLATE);
        act = start();
    }

    private PreviousWorkActivity start() throws Exception {
        ctl = Robolectric.buildActivity(PreviousWorkActivity.class, new Intent(app, PreviousWorkActivity.class)).setup();
        PreviousWorkActivity activity = ctl.get();
        // act is set before waiting because page() and the other helpers read it.
        act = activity;
        // Ready once the drafts tab lists both drafts, d1 shows a thumbnail and d2 shows its
        // placeholder.
        await(() -> list(true).getAdapter().getItemCount() == 2 && thumb(true, 0) != null && item(true, 1, R.id.project_placeholder).isShown());
        return activity;
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 300 rounds of 30 ms simulated time plus a 10 ms real sleep.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private View page(boolean drafts) {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            // The tab fragments are told apart by NOT_FINISHED_ARG, where true marks the drafts
            // page. Null comes back while no fragment matches.
            if (f.getArguments().getBoolean(PreviousWorkActivity.NOT_FINISHED_ARG) == drafts) return f.getView();
        }
        return null;
    }

    private RecyclerView list(boolean drafts) {
        return page(drafts).findViewById(R.id.project_list);
    }

    private View item(boolean drafts, int pos, int id) {
        RecyclerView.ViewHolder h = list(drafts).findViewHolderForAdapterPosition(pos);
        // An id of 0 returns the whole item view. Null means the position has no bound holder yet.
        return h == null ? null : id == 0 ? h.itemView : h.itemView.findViewById(id);
    }

    private Object thumb(boolean drafts, int pos) {
        View v = item(drafts, pos, R.id.project_thumbnail);
        // A hidden thumbnail counts as absent, so waiting on it also waits for it to be visible.
        return v == null || !v.isShown() ? null : ((ImageView) v).getDrawable();
    }

    private void click(View v) throws Exception {
        v.performClick();
        // Runs only the queued messages, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private boolean panelShown() {
        return act.findViewById(R.id.include_selected_project).getVisibility() == View.VISIBLE;
    }

    private void answer(int button) throws Exception {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    @Test
    public void tabsListDraftsAndTemplates() throws Exception {
        // Position 0 is d1 and position 1 is d2. d1 shows a zero duration with its seconds label,
        // and d2 shows only the draft label, with no thumbnail.
        assertEquals("0", ((TextView) item(true, 0, R.id.project_duration)).getText().toString());
        assertTrue(item(true, 0, R.id.project_seconds).isShown());
        assertTrue(item(true, 1, R.id.project_draft_label).isShown());
        assertFalse(item(true, 1, R.id.project_thumbnail).isShown());
        // The templates tab lists t1 alone, with a thumbnail and no empty text.
        await(() -> list(false).getAdapter().getItemCount() == 1 && thumb(false, 0) != null);
        assertEquals(View.GONE, page(false).findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void resumeKeepsTheTabAndTheListChangesOnTheMainThread() throws Exception {
        ViewPager pager = act.findViewById(R.id.view_pager_previous_work);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming reloads the list after d2 is deleted, without losing the selected
        // tab.
        ctl.pause();
        d2.delete();
        ctl.resume();
        assertEquals(1, pager.getCurrentItem());
        // The reload thread gets time to end; the list keeps its count until the main thread runs.
        for (int i = 0; i < 100 && list(true).getAdapter().getItemCount() == 2; i++) Thread.sleep(10);
        // The count is still 2 after up to a second of real time, because the new list takes
        // effect only once the main looper runs.
        assertEquals(2, list(true).getAdapter().getItemCount());
        await(() -> list(true).getAdapter().getItemCount() == 1);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void reusedItemShowsOnlyItsNewProject() {
        PhotoTemplate shown = new PhotoTemplate("p", "p.png", TemplateModel.Type.DRAFT, 1, 1, 1),
                loading = new PhotoTemplate("q", "q.png", TemplateModel.Type.DRAFT, 1, 1, 1),
                missing = new PhotoTemplate("r", "r.png", TemplateModel.Type.DRAFT, 1, 1, 1);
        shown.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        missing.setMissing(true);
        // The adapter is built directly with three states: a loaded thumbnail, one still loading
        // and one with missing media. Null is passed as the listener.
        RecyclerView.Adapter adapter = new ProjectAdapter(List.of(shown, loading, missing), null);
        // One holder is rebound to different positions, as a RecyclerView reuses it.
        RecyclerView.ViewHolder h = adapter.createViewHolder(list(true), 0);
        adapter.bindViewHolder(h, 0);
        adapter.bindViewHolder(h, 1);
        // After the loaded project, binding a loading one leaves only the container visible, so
        // the old thumbnail does not linger.
        assertEquals("project_container", visible(h));
        adapter.bindViewHolder(h, 0);
        adapter.bindViewHolder(h, 2);
        // A missing project shows the placeholder and the draft label and nothing left from
        // earlier binds.
        assertEquals("project_placeholder project_draft_label", visible(h));
    }

    private static String visible(RecyclerView.ViewHolder h) {
        // Names of the visible views in a fixed order, space separated, so a mismatch shows which
        // view is wrong.
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.project_thumbnail, R.id.project_placeholder, R.id.project_draft_label,
                R.id.project_container, R.id.project_info, R.id.project_lock_icon, R.id.project_edit_icon,
                R.id.project_play_icon, R.id.project_seconds, R.id.project_video_label, R.id.project_duration}) {
            View v = h.itemView.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) s.append(' ').append(v.getResources().getResourceEntryName(id));
        }
        return s.toString().trim();
    }

    @Test
    public void selectionShowsAndHidesThePanel() throws Exception {
        // Clicking d1 opens the panel with its media name, its two layers, a 0:00 duration, a
        // modified date and a bitmap preview.
        click(item(true, 0, 0));
        assertTrue(panelShown());
        assertEquals("a.png", text(R.id.video_name_project));
        assertEquals("2", text(R.id.count_mask_txt_project));
        assertEquals("0:00", text(R.id.duration_video_txt_project));
        assertFalse(text(R.id.last_modify_txt_project).isEmpty());
        assertTrue(((ImageView) act.findViewById(R.id.image_video_project)).getDrawable() instanceof BitmapDrawable);
        // Clicking the same item again closes the panel.
        click(item(true, 0, 0));
        assertFalse(panelShown());
        // The close button and a click on the panel itself each close it as well.
        for (int id : new int[]{R.id.btn_close_project, R.id.include_selected_project}) {
            click(item(true, 0, 0));
            assertTrue(panelShown());
            click(act.findViewById(id));
            assertFalse(panelShown());
        }
        // Switching to the templates tab while d1 is selected closes the panel.
        click(item(true, 0, 0));
        ((ViewPager) act.findViewById(R.id.view_pager_previous_work)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panelShown());
    }

    @Test
    public void deleteAsksThenRemovesProjectAndOutputMedia() throws Exception {
        click(item(true, 0, 0));
        click(act.findViewById(R.id.btn_delete_project));
        // The negative answer keeps the project.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(d1.exists());
        click(act.findViewById(R.id.btn_delete_project));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting a draft also removes its media from the output folder.
        assertFalse(d1.exists() || a.exists());
        await(() -> list(true).getAdapter().getItemCount() == 1);

        ((ViewPager) act.findViewById(R.id.view_pager_previous_work)).setCurrentItem(1);
        await(() -> thumb(false, 0) != null);
        click(item(false, 0, 0));
        click(act.findViewById(R.id.btn_delete_project));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting the template removes only its file; its media in the projects folder stays.
        assertFalse(t1.exists());
        assertTrue(b.exists());
        assertEquals(0, list(false).getAdapter().getItemCount());
        // A fresh activity finds no templates and shows the empty text.
        act = Robolectric.buildActivity(PreviousWorkActivity.class).setup().get();
        await(() -> page(false) != null && page(false).findViewById(R.id.empty_text).isShown());
    }

    @Test
    public void openStartsEditorWithMediaAndShapes() throws Exception {
        // d2's media is gone, so clicking it asks first. Confirming deletes the draft and starts
        // nothing.
        click(item(true, 1, 0));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(d2.exists());
        assertNull(shadowOf(act).getNextStartedActivity());

        click(item(true, 0, 0));
        click(act.findViewById(R.id.btn_open_project));
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivityImage.class.getName(), intent.getComponent().getClassName());
        // Open starts the editor with d1's path as project_path.
        assertEquals(d1.getPath(), intent.getStringExtra("project_path"));

        // Initializes the SplashActivity class before the editor is built, as the editor tests do.
        Class.forName("com.teltavel.facefilter.SplashActivity");
        // The editor rebuilt from that intent holds one photo at a's path and both shapes at their
        // key-0 bounds.
        MainActivityImage editor = Robolectric.buildActivity(MainActivityImage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, editor.imageItems.size());
        assertEquals(a.getPath(), editor.selectedItem.getPath());
        List<MotionEntity> shapes = editor.selectedItem.getShapes();
        assertEquals(2, shapes.size());
        MaskEntity.MaskShape[] kinds = {MaskEntity.MaskShape.RECTANGLE, MaskEntity.MaskShape.ELLIPSE};
        EntityBounds[] bounds = {new EntityBounds(0.1f, 0.2f, 0.3f, 0.4f), new EntityBounds(0.5f, 0.4f, 0.2f, 0.3f)};
        for (int i = 0; i < 2; i++) {
            assertEquals(kinds[i], ((ShapeEntity) shapes.get(i)).getShapeType());
            assertTrue(shapes.get(i).getBounds().sameBounds(bounds[i]));
        }
    }
}
