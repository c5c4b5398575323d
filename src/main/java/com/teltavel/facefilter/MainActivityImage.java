/*
 * Photo editor screen that loads one or more images named in the Intent, or a single saved draft
 * project, into ImageItem objects and selects the first one. The selected image is drawn by a
 * native renderer on a SurfaceView, and a MotionViewImage overlay on top holds face and shape
 * entities. A worker thread runs the face analyzer over the images, with this activity as its
 * listener. Face results are matched back to items by id in onFacesChanged, which either refreshes
 * the face panel or sets faceDetectPending. Six menu modes swap slide-in panels: activeMode tracks
 * the highlighted button and currentMode the panel shown. Confirming the exit dialog can first
 * save each image's shapes as a draft template.
 */
package com.teltavel.facefilter;

import actions.EditActions;
import com.teltavel.facefilter.li.FileHelper;

import license.LicenseUtils;

import android.annotation.SuppressLint;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.almeros.android.multitouch.dRplague1_2;
import com.teltavel.facefilter.checkbox.SmoothCheckBox;
import com.teltavel.facefilter.imagethumb.FaceThumbnailAdapter;
import com.teltavel.facefilter.imagethumb.ImageItem;
import com.teltavel.facefilter.imagethumb.ImageThumbAdapter;
import com.teltavel.facefilter.previousproject.NpaGridLayoutManager;
import com.teltavel.facefilter.template.TemplateModel;
import com.teltavel.facefilter.template.TemplateSerializer;
import com.teltavel.facefilter.utils.FileUtils;
import com.teltavel.facefilter.utils.SessionState;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import raltalio.player.CustomSurfaceView;
import raltalio.player.FaceImageAnalyzer;
import raltalio.player.NativeImageView;
import raltalio.player.Player;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import team.uptech.motionviews.viewmodel.EntityBounds;
import team.uptech.motionviews.widget.MotionViewImage;
import team.uptech.motionviews.widget.entity.FaceEntity;
import team.uptech.motionviews.widget.entity.MaskEntity;
import team.uptech.motionviews.widget.entity.MotionEntity;
import team.uptech.motionviews.widget.entity.OvalMaskEntity;
import team.uptech.motionviews.widget.entity.RectMaskEntity;
import team.uptech.motionviews.widget.entity.ShapeEntity;

public class MainActivityImage extends AppCompatActivity implements ImageThumbAdapter.Listener,
        FaceImageAnalyzer.Listener, MotionViewImage.MotionViewCallback {

    //----------Constants
    public enum MenuMode { FACE_DETECTING(0, 0), PENCIL(1, 1), STICKER(2, 2),
        /**
         * The order value sets the slide direction. Switching from SAVE (order 4) to PENCIL (order
         * 1) gives 1 < 4, so right is true: the old panel uses slide_right_out and the new one
         * slide_left_in.
         */
        EDIT(3, 3), SAVE(4, 4), EXIT(5, 5);

        private final int index;
        /**
         * Compared only between two modes in the show*Panel methods; index is kept alongside it
         * but is not read by this class.
         */
        private final int order;

        MenuMode(int index, int order) {
            this.index = index;
            this.order = order;
        }

        public int getOrder() {
            return order;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Milliseconds used for panel slide-ins and slide-outs and for the menu's ChangeBounds
     * transition.
     */
    private final static int SIMPLE_ANIMATION_TIME = 350;

    /**
     * Heights of optionsBar in dp, converted to pixels with TypedValue.applyDimension. Expanding
     * animates 60 to 180 dp over 300 ms; shrinking goes from the bar's current height to 60 dp
     * over 200 ms.
     */
    final int expandedHeightDp = 180;
    final int collapsedHeightDp = 60;

    //----------UI Fields

    //--views
    MotionViewImage motionView;

    //Main Panel Views
    CustomSurfaceView surfaceView;
    /**
     * Built in setupNativeImage. It receives the selected item through bindImageToView and the
     * surface holder in surfaceChanged, and reports the image size back so the overlay and surface
     * can lay out.
     */
    private NativeImageView nativeImageView;
    View nextBtn;
    View backBtn;
    ConstraintLayout processMenuLayout;
    ImageView stateImage;
    View stateBackground;
    ConstraintLayout optionsBar;
    View loadingPanel;
    private SurfaceHolder surfaceHolder;

    //--Modes panels

    //Face detection layout items
    ConstraintLayout facesPanel;
    /**
     * Drag handle: touches on it change optionsBar's height directly, see onResizeTouch.
     */
    View resizeFaceEditPanel;
    View facesSelectorBound;
    View selectAllFacesBtn, deselectAllFacesBtn, addEllipseBtn, addRectangleBtn;
    TextView selectedFaceCountText, noFaceText;
    RecyclerView facesGrid;

    //Pencil and sticker layout items
    ConstraintLayout pencilPanel;
    ConstraintLayout stickerPanel;

    //Edit layout items
    ConstraintLayout editShapePanel;
    ConstraintLayout editLinePanel;

    //Export and exit layout items
    ConstraintLayout exportPanel;
    ConstraintLayout exitPanel;

    //Others
    Vibrator vibrator;
    /**
     * Set by the show*Panel methods through setCurrentMode. It decides whether new face data
     * refreshes the panel now or only marks faceDetectPending, and how onEntitySelected reacts.
     */
    MenuMode currentMode = null;
    /**
     * Set only in showMode. It chooses which panel hideCurrentPanel hides and is the reference for
     * slide direction, so it must still hold the old mode while a new panel slides in.
     */
    MenuMode activeMode = null;
    /**
     * Flipped by openMenu and closeMenu, which also apply the open_menu or closed_menu constraint
     * set.
     */
    boolean menuOpen = false;

    //----------Threads and Models
    FaceImageAnalyzer faceAnalyzer;
    FaceThumbnailAdapter facesAdapter;

    //----------Data Objects
    List<ImageItem> imageItems = new ArrayList<>();
    /**
     * Set only through selectImage; loadImagePaths selects the first path it reads.
     */
    ImageItem selectedItem = null;
    ImageThumbAdapter thumbnailAdapter;
    EditActions editActions;

    //----------Additional Components
    RecyclerView thumbnailRecycler;
    /**
     * Set and cleared around each menu click; isBusyAndDelay reads it and can also clear it after
     * a delay.
     */
    private boolean busy;

    private ActivityResultLauncher<Intent> settingsLauncher;
    View thumbnailContainer;

    //Variables
    int[] touchLocation = new int[2];
    /**
     * Packs two values from ACTION_DOWN: x holds optionsBar's height in pixels, y holds the
     * touch's screen Y.
     */
    PointF touchStart = new PointF();
    /**
     * Starts true so the first time the face panel opens it reads the selected item's faces;
     * refreshThumbnail and onSelectionToggled set it back to true when data changes while the panel
     * is hidden.
     */
    boolean faceDetectPending = true;

    /**
     * Read from the "is_template" extra. When true, projectPath is both the file loaded in
     * onCreate and the file saveProjects writes for each item.
     */
    boolean fromTemplate;

    FileHelper fileHelper;

    /**
     * Only set in the template branch; saveProjects uses it instead of a generated path when
     * fromTemplate is true.
     */
    String projectPath;

    /**
     * A new Dialog is built each time showExitDialog runs; the yes/no handlers read this field to
     * dismiss it or read its checkbox.
     */
    Dialog exitDialog = null;
    /**
     * Set just before finish once the user confirms exit.
     */
    boolean exiting = false;
    //----------Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        // The overlay must exist first: loadImagePaths calls selectImage, which hands the item to
        // motionView, and the template listener posts work to motionView.
        setupMotionView();

        // On restore the session values are read back; fromTemplate, projectPath and the image
        // list come from the Intent on every start, so recreation opens the same images again.
        if (savedInstanceState != null) {
            dRplague1_2.o = savedInstanceState.getBoolean("chv", false);
            SessionState.sessionId = savedInstanceState.getString("vmn");
            SessionState.sessionLabel = savedInstanceState.getString("jkli");
        }
        Intent intent = getIntent();
        fromTemplate = intent.getBooleanExtra("is_template", false);
        if (fromTemplate) {
            projectPath = intent.getStringExtra("project_path");
            // The project's media becomes the image list, and its rectangle and oval layers come
            // back as shapes on it at their earliest point, once the view is laid out (adding a
            // shape needs the player rect); ratio_w is the scale for old files.
            new TemplateSerializer().load(projectPath, new TemplateSerializer.Listener() {
                @Override
                public void onTemplateLoaded(TemplateModel template) {
                    // The template's getName() supplies the single image path, so the image list
                    // has exactly one item and that item becomes selectedItem.
                    loadImagePaths(new ArrayList<>(Collections.singletonList(template.getName())));
                    motionView.post(() -> {
                        for (MaskEntity layer : template.getStickers()) {
                            // Only rectangle and oval layers that have at least one point are
                            // rebuilt; any other layer type is skipped.
                            if ((layer instanceof RectMaskEntity || layer instanceof OvalMaskEntity) && !layer.getPoints().isEmpty()) {
                                ShapeEntity shape = motionView.addShapeEntity(new EntityBounds(), motionView.getProperNumberForNewMask(), layer instanceof RectMaskEntity);
                                // With point keys {0, 40, 120}, Collections.min picks 0 and the
                                // bounds stored there are copied onto the new shape. saveProjects
                                // writes key 0, so drafts from this screen round-trip.
                                shape.getBounds().copyFrom(layer.getPoints().get(Collections.min(layer.getPoints().keySet())));
                                shape.setBlurType(layer.getMaskType());
                                // The shape is also recorded on the item so that a later
                                // saveProjects writes it back out; the overlay alone does not feed
                                // the save.
                                selectedItem.getShapes().add(shape);
                            }
                        }
                    });
                }

                @Override
                public void onStatus(int status) {
                }

                @Override
                public float getScale() {
                    return intent.getFloatExtra("ratio_w", 1f);
                }
            });
        } else {
            ArrayList<String> imagePaths = intent.getStringArrayListExtra("image_paths");
            loadImagePaths(imagePaths);
        }

        // Stops the display from sleeping while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPreferences = getSharedPreferences("dkdjooo", Context.MODE_PRIVATE);
        // Settings are loaded before startDataWorker runs, because detectFacesInBackground reads
        // SettingActivity.backend and SettingActivity.analysisMode for each analysis call.
        SettingActivity.loadPreferences(getApplication(), sharedPreferences);
        // Must come before initViews, which builds the FaceImageAnalyzer from
        // SessionState.getModelDir().
        SessionState.init(getApplicationContext());

        // initViews assigns the fields that bindClickListeners attaches listeners to, such as
        // stateBackground, resizeFaceEditPanel and the add-shape buttons, so the two calls cannot
        // swap.
        initViews();

        bindClickListeners();

        if (LicenseUtils.isUnlocked(getApplicationContext()) && dRplague1_2.o) {
            onPermissionGranted();
        } else {
            onFallbackInit();
        }

        postThumbnailVisibility();
        // Called on the UI thread, so runOnUiThread runs enterFaceDetectMode at once: the face
        // panel slides in, the menu opens and FACE_DETECTING becomes both activeMode and
        // currentMode before analysis starts.
        requestFaceDetectMode();
        // The worker thread starts last, after the face panel and faceAnalyzer exist for results
        // to land in.
        startDataWorker();
    }

    /**
     * The suppression covers the touch listener on resizeFaceEditPanel, which never calls
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindClickListeners() {
        // Mode panels
        findViewById(R.id.face_detect_btn).setOnClickListener(faceDetectClick);
        findViewById(R.id.pencil_btn).setOnClickListener(pencilClick);
        findViewById(R.id.sticker_btn).setOnClickListener(stickerClick);
        findViewById(R.id.edit_btn).setOnClickListener(editClick);
        findViewById(R.id.save_btn).setOnClickListener(saveClick);
        findViewById(R.id.exit_btn).setOnClickListener(exitClick);

        findViewById(R.id.settings_btn).setOnClickListener(this::onSettingsClick);

        // The state background and the more-menu button share one toggle, so either one opens or
        // closes the menu.
        stateBackground.setOnClickListener(menuToggleClick);

        findViewById(R.id.more_menu_btn_image_act).setOnClickListener(menuToggleClick);



        resizeFaceEditPanel.setOnTouchListener(this::onResizeTouch);

        selectAllFacesBtn.setOnClickListener(this::onSelectAllFaces);
        deselectAllFacesBtn.setOnClickListener(this::onDeselectAllFaces);

        addEllipseBtn.setOnClickListener(addEllipseClick);
        addRectangleBtn.setOnClickListener(addRectangleClick);

        // registerForActivityResult has to run before the activity is started; reaching it from
        // onCreate meets that rule.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),  this::onSettingsResult);
    }

    private void onSettingsClick(View view) {
        openSettings();
    }

    /**
     * Height follows the finger: new height = start height + (start Y − current Y). Starting at
     * 400 px and dragging up 50 px gives 450 px. Both Y values are screen coordinates, so the
     * delta stays correct even if the handle itself moves while the bar grows.
     */
    private boolean onResizeTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) optionsBar.getLayoutParams();
            view.getLocationOnScreen(touchLocation);
            touchStart.set(params.height, motionEvent.getY() + touchLocation[1]);

            vibrateShort();

        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            view.getLocationOnScreen(touchLocation);
            float touchDelta = touchStart.y - (motionEvent.getY() + touchLocation[1]);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) optionsBar.getLayoutParams();
            params.height = (int) (touchStart.x + touchDelta);
            optionsBar.setLayoutParams(params);
        }

        return false;
    }

    /**
     * The item's face selection changes first, then the grid, the "selected/total" counter and the
     * overlay are redrawn from it.
     */
    private void onSelectAllFaces(View view) {
        if (selectedItem != null)
            selectedItem.selectAllFaces();

        if (facesAdapter != null)
            facesAdapter.notifyDataSetChanged();

        updateFaceCount();

        motionView.invalidate();
    }

    /**
     * Mirror of onSelectAllFaces, clearing every face's selection on the selected item.
     */
    private void onDeselectAllFaces(View view) {
        if (selectedItem != null)
            selectedItem.deselectAllFaces();

        if (facesAdapter != null)
            facesAdapter.notifyDataSetChanged();

        updateFaceCount();

        motionView.invalidate();
    }

    //----------Nav actions
    private void requestImageLayout() {
        motionView.requestLayout();
    }

    /**
     * Safe to call from background callbacks, such as Glide results and the native image listener,
     * since the toast is shown on the UI thread.
     */
    final void showMessageAsync(String message) {
        runOnUiThread(() -> showToast(message));
    }

    private void setupMotionView() {
        motionView = findViewById(R.id.motion_view_image_act);

        // Registers this activity for the overlay's entity callbacks (tapped, changed, selected,
        // selection cleared).
        motionView.setMotionViewCallback(this);
    }

    //----------Views
    private void initViews() {
        // The thumbnail strip is only built with two or more real images; after that,
        // thumbnailRecycler and thumbnailAdapter stay null, which refreshThumbnail checks but
        // onBitmapMissing does not.
        if (hasMultipleImages()) {
            setupThumbnailRecycler();
        }

        thumbnailContainer = findViewById(R.id.bound_image_thumbnails_main_act);

        // Order matters: nativeImageView must exist before the surface callback can attach it, and
        // bindImageToView then hands it the item that loadImagePaths has already selected, if
        // there is one.
        setupNativeImage();
        setupSurface();
        bindImageToView();

        //----------
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        //Main Panel Views
        processMenuLayout = findViewById(R.id.process_menu_layout_image_act);
        stateImage = findViewById(R.id.image_state);
        stateBackground = findViewById(R.id.background_image_state);

        //Mode panels
        facesPanel = findViewById(R.id.include_faces_panel_image_act);
        pencilPanel = findViewById(R.id.include_pencil_panel_image_act);
        stickerPanel = findViewById(R.id.include_sticker_panel_image_act);
        editShapePanel = findViewById(R.id.include_edit_shape_panel_image_act);
        editLinePanel = findViewById(R.id.include_edit_line_panel_image_act);
        exportPanel = findViewById(R.id.include_export_panel_image_act);
        exitPanel = findViewById(R.id.include_exit_panel_image_act);

        // Options Bar
        optionsBar = findViewById(R.id.bound_states_option_image_act);

        //Face detection layout items
        resizeFaceEditPanel = findViewById(R.id.resize_face_edit_panel_image_act);

        //----------Analyzers
        faceAnalyzer = new FaceImageAnalyzer(SessionState.getModelDir(), this);

        //Face Panel
        facesSelectorBound = findViewById(R.id.bound_selector_all_faces);
        selectAllFacesBtn = findViewById(R.id.select_all_faces_btn_image_act);
        deselectAllFacesBtn = findViewById(R.id.deselect_all_faces_btn_image_act);

        selectedFaceCountText = findViewById(R.id.selected_face_count_img_act);

        loadingPanel = findViewById(R.id.loading_panel_detecting_faces_img_act);
        facesGrid = findViewById(R.id.faces_grid_view_image_act);

        noFaceText = findViewById(R.id.no_face_detected_text_view_image_act);

        // Needs facesGrid, which is looked up just above.
        setupFacesGrid();

        //Edit Panel
        addEllipseBtn = findViewById(R.id.ellipse_add_btn_img_act);
        addRectangleBtn = findViewById(R.id.rectangle_add_btn_img_act);
    }

    private void setupThumbnailRecycler() {
        thumbnailRecycler = findViewById(R.id.thumbnail_images_recycler_main_act);
        LinearLayoutManager thumbnailsLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        thumbnailRecycler.setLayoutManager(thumbnailsLayoutManager);

        // With no item animator, notifyItemChanged calls from the image loaders redraw thumbnails
        // without change animations.
        thumbnailRecycler.setItemAnimator(null);
        thumbnailAdapter = new ImageThumbAdapter((ArrayList<ImageItem>) imageItems, this);
        thumbnailRecycler.setAdapter(thumbnailAdapter);

        // Posted so the first thumbnail is selected after the recycler is attached and has an
        // adapter.
        thumbnailRecycler.post(this::selectFirstThumbnail);
    }

    private void setupFacesGrid() {
        // The grid starts with no items; updateFacePanel fills it from the selected item's faces.
        facesAdapter = new FaceThumbnailAdapter(null, new FaceThumbnailAdapter.ThumbnailListener() {
            @Override
            public void onThumbnailBound(int position, FaceEntity entity) {
                // Each bound face thumbnail takes the selected item's full bitmap as its source,
                // so faces are always cut from whichever image is selected when the cell binds.
                if (selectedItem != null && selectedItem.getBitmap() != null)
                    entity.setSourceBitmap(selectedItem.getBitmap());
                else {
                    showMessageAsync("face bitmap not loaded");
                }
            }

            @Override
            public void onThumbnailClicked(int position) {
                // Tapping a face cell changes its selection, so the overlay is redrawn and the
                // counter updated.
                motionView.postInvalidate();

                updateFaceCount();
            }
        });

        // Four columns of face thumbnails, scrolling vertically.
        NpaGridLayoutManager facesGridLayoutManager = new NpaGridLayoutManager(getApplicationContext(), 4, RecyclerView.VERTICAL, false);

        facesGrid.setLayoutManager(facesGridLayoutManager);

        SimpleItemAnimator gridAnimator = (SimpleItemAnimator) Objects.requireNonNull(facesGrid.getItemAnimator());
        gridAnimator.setSupportsChangeAnimations(true);

        facesGrid.setAdapter(facesAdapter);
    }

    //----------Modes
    View.OnClickListener faceDetectClick = this::onFaceDetectClick;
    View.OnClickListener pencilClick = this::onPencilClick;
    View.OnClickListener stickerClick = this::onStickerClick;
    View.OnClickListener editClick = this::onEditClick;
    View.OnClickListener saveClick = this::onSaveClick;
    View.OnClickListener exitClick = this::onExitClick;
    View.OnClickListener menuToggleClick = this::onMenuToggleClick;

    View.OnClickListener addEllipseClick = this::onAddEllipseClick;
    View.OnClickListener addRectangleClick = this::onAddRectangleClick;

    /**
     * Every mode button follows the same pattern. While busy, the click is dropped and a reset is
     * scheduled. Otherwise the panel and highlight change only when this mode is not already
     * active, so tapping the active mode's button does nothing.
     */
    private void onFaceDetectClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        if (activeMode != MenuMode.FACE_DETECTING) {
            showFacePanel();
            switchMode(MenuMode.FACE_DETECTING);
        }

        setBusy(false);
    }

    private void onPencilClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        if (activeMode != MenuMode.PENCIL) {
            showPencilPanel();
            switchMode(MenuMode.PENCIL);
        }

        setBusy(false);
    }

    private void onStickerClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        if (activeMode != MenuMode.STICKER) {
            showStickerPanel();
            switchMode(MenuMode.STICKER);
        }

        setBusy(false);
    }

    private void onEditClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        if (activeMode != MenuMode.EDIT) {
            showEditPanel();
            switchMode(MenuMode.EDIT);
        }

        setBusy(false);
    }

    private void onSaveClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        if (activeMode != MenuMode.SAVE) {
            showSavePanel();
            switchMode(MenuMode.SAVE);
        }

        setBusy(false);
    }

    private void onExitClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        if (activeMode != MenuMode.EXIT) {
            showExitPanel();
            switchMode(MenuMode.EXIT);
        }

        setBusy(false);
    }

    /**
     * Toggles between the open and closed constraint sets of processMenuLayout under the same busy
     * guard.
     */
    private void onMenuToggleClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        if (menuOpen)
            closeMenu();
        else
            openMenu();

        setBusy(false);
    }

    /**
     * Unlike the mode buttons, this does not check activeMode first, so with EDIT already active
     * the edit panel is hidden and slid in again before the ellipse is added.
     */
    private void onAddEllipseClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        showEditPanel();
        switchMode(MenuMode.EDIT);

        EntityBounds bounds = new EntityBounds();
        // The last argument false makes an ellipse; onAddRectangleClick passes true. The shape
        // goes onto the overlay even without a selected item, but only shapes stored on an item
        // are written by saveProjects.
        ShapeEntity newEntity = motionView.addShapeEntity(bounds, motionView.getProperNumberForNewMask(), false);
        if (selectedItem != null) {
            selectedItem.getShapes().add(newEntity);
        }

        setBusy(false);
    }

    private void onAddRectangleClick(View view) {
        if (isBusyAndDelay())
            return;

        setBusy(true);

        showEditPanel();
        switchMode(MenuMode.EDIT);

        EntityBounds bounds = new EntityBounds();
        // Same as the ellipse path, with true selecting a rectangle.
        ShapeEntity newEntity = motionView.addShapeEntity(bounds, motionView.getProperNumberForNewMask(), true);
        if (selectedItem != null) {
            selectedItem.getShapes().add(newEntity);
        }
    
        setBusy(false);
    }

    //----------Mode panels

    void showFacePanel() {
        // On the first call from onCreate activeMode is still null, so the direction falls back to
        // false instead of comparing orders.
        slidePanelIn(facesPanel, true, activeMode != null && MenuMode.FACE_DETECTING.getOrder() < activeMode.getOrder());

        // Expansion always animates from the collapsed 60 dp up to 180 dp, whatever height the
        // drag handle left.
        expandOptionsBar();

        motionView.enterFaceDetectMode();

        // The face list is rebuilt only if data changed while the panel was hidden or never shown;
        // otherwise the grid keeps its last content.
        if (faceDetectPending) {
            refreshFacePanel();
        }

        setCurrentMode(MenuMode.FACE_DETECTING);
    }

    void showPencilPanel() {
        // Relies on activeMode being set; enterFaceDetectMode in onCreate sets it before any of
        // these buttons can be clicked.
        slidePanelIn(pencilPanel, true, MenuMode.PENCIL.getOrder() < activeMode.getOrder());

        motionView.enterPencilMode();

        setCurrentMode(MenuMode.PENCIL);
    }

    void showStickerPanel() {
        slidePanelIn(stickerPanel, true, MenuMode.STICKER.getOrder() < activeMode.getOrder());

        motionView.enterStickerMode();

        setCurrentMode(MenuMode.STICKER);
    }

    void showEditPanel() {
        // The overlay's edit controls are switched on before the panel slides in.
        motionView.showEditControls();

        slidePanelIn(editShapePanel, true, MenuMode.EDIT.getOrder() < activeMode.getOrder());

        setCurrentMode(MenuMode.EDIT);
    }

    void showSavePanel() {
        slidePanelIn(exportPanel, true, MenuMode.SAVE.getOrder() < activeMode.getOrder());

        motionView.enterExport();

        setCurrentMode(MenuMode.SAVE);
    }

    void showExitPanel() {
        slidePanelIn(exitPanel, true, MenuMode.EXIT.getOrder() < activeMode.getOrder());

        setCurrentMode(MenuMode.EXIT);

        // Showing the exit panel always opens the confirmation dialog as well.
        showExitDialog();
    }

    private void closeMenu() {
        menuOpen = false;

        // The selected state of stateBackground mirrors menuOpen.
        stateBackground.setSelected(false);

        applyMenuLayout(processMenuLayout, R.layout.closed_menu);
    }

    private void openMenu() {
        menuOpen = true;

        stateBackground.setSelected(true);

        applyMenuLayout(processMenuLayout, R.layout.open_menu);
    }

    /**
     * Maps activeMode to its panel and slides it out; leaving face mode also shrinks optionsBar
     * back to 60 dp.
     */
    private void hideCurrentPanel(boolean right) {
        if (activeMode == null)
            return;

        View currentView = null;

        switch (activeMode) {
            case FACE_DETECTING:
                currentView = facesPanel;

                // Already on the UI thread here, so runOnUiThread shrinks the bar immediately.
                runOnUiThread(this::shrinkOptionsBar);

                break;
            case PENCIL:
                currentView = pencilPanel;
                break;
            case STICKER:
                currentView = stickerPanel;
                break;
            case EDIT:
                currentView = editShapePanel;
                break;
            case SAVE:
                currentView = exportPanel;
                break;
            case EXIT:
                currentView = exitPanel;
                break;
        }

        if (currentView == null)
            return;

        // right picks slide_right_out, otherwise slide_left_out; slidePanelIn passes the same flag
        // so both panels move in matching directions.
        Animation exitAnim = AnimationUtils.loadAnimation(MainActivityImage.this,right ? R.anim.slide_right_out : R.anim.slide_left_out);
        exitAnim.setDuration(SIMPLE_ANIMATION_TIME);
        exitAnim.setInterpolator(MainActivityImage::overshootOut);

        currentView.startAnimation(exitAnim);

        // The view becomes GONE as soon as its exit animation starts, not after it ends.
        currentView.setVisibility(View.GONE);
    }

    /**
     * Only the button highlight and activeMode change here. Callers run show*Panel first, because
     * those methods compare the new mode with the old activeMode and hide the old panel.
     */
    private void switchMode(MenuMode newMode) {
        hideModeButton(activeMode);
        showMode(newMode);
    }

    private void hideModeButton(MenuMode mode) {
        if (mode == null)
            return;

        // Index 1 of getModeViews is the highlight view and index 2 the clickable button.
        findViewById(getModeViews(mode)[1]).setVisibility(View.GONE);
        findViewById(getModeViews(mode)[2]).setSelected(false);
    }

    private void showMode(MenuMode newMode) {
        activeMode = newMode;

        ImageView targetView = findViewById(getModeViews(newMode)[1]);
        targetView.setVisibility(View.VISIBLE);
        // The highlight view's drawable must be an animated vector, either the compat or the
        // platform class, since both branches cast before calling start.
        if (targetView.getDrawable() instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) targetView.getDrawable()).start();
        } else {
            ((AnimatedVectorDrawable) targetView.getDrawable()).start();
        }

        Animation bounceAnimation = AnimationUtils.loadAnimation(MainActivityImage.this, R.anim.bounce);
        bounceAnimation.setInterpolator(MainActivityImage::bounceInterpolate);

        stateImage.startAnimation(bounceAnimation);
        // The bounce starts and the icon changes together, so the new mode's icon is what bounces.
        stateImage.setImageResource(getModeViews(newMode)[0]);

        findViewById(getModeViews(newMode)[2]).setSelected(true);
    }

    //----------UI helpers

    private void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * API 29 and up plays the predefined click effect; API 26 to 28 plays a 20 ms one-shot at
     * default amplitude; older versions use the legacy 20 ms vibrate.
     */
    private void vibrateShort() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
            else
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            vibrator.vibrate(20);
        }
    }

    /**
     * Returns {drawable resource, highlight view id, button id}. EXIT falls to the default branch.
     */
    private int[] getModeViews(MenuMode mode) {
        int imageResource;
        int highlightView;
        int clickView;

        switch (mode) {
            case FACE_DETECTING:
                imageResource = R.drawable.ic_face_detection;
                highlightView = R.id.selector_face_detect;
                clickView = R.id.face_detect_btn;
                break;
            case PENCIL:
                imageResource = R.drawable.pencil;
                highlightView = R.id.selector_pencil;
                clickView = R.id.pencil_btn;
                break;
            case STICKER:
                imageResource = R.drawable.sticker;
                highlightView = R.id.selector_sticker;
                clickView = R.id.sticker_btn;
                break;
            case EDIT:
                imageResource = R.drawable.ic_edit;
                highlightView = R.id.selector_edit;
                clickView = R.id.edit_btn;
                break;
            case SAVE:
                imageResource = R.drawable.ic_save;
                highlightView = R.id.selector_save;
                clickView = R.id.save_btn;
                break;
            default:
                imageResource = R.drawable.ic_exit;
                highlightView = R.id.selector_exit;
                clickView = R.id.exit_btn;
                break;
        }

        return new int[] {imageResource, highlightView, clickView};
    }

    void startDataWorker() {
        // One plain thread runs detectFacesInBackground, which analyzes the images one after
        // another.
        new Thread(this::detectFacesInBackground).start();
    }

    private void setCurrentMode(MenuMode newMode) {
        currentMode = newMode;
    }

    //----------Thumbnails
    private boolean hasMultipleImages() {
        // Counts non-placeholder items and stops at the second. For [real, placeholder, real] it
        // returns true on the third item; a single real image gives false.
        int count = 0;
        for (ImageItem imageItem : imageItems) {
            if (!imageItem.isPlaceholder())
                count++;

            if (count > 1)
                return true;
        }

        return false;
    }

    private void updateThumbnailVisibility() {
        // The strip is hidden when there is at most one real image; initViews also skips building
        // the recycler in that case.
        thumbnailContainer.setVisibility(hasMultipleImages() ? View.VISIBLE : View.GONE);
    }

    private void postThumbnailVisibility() {
        runOnUiThread(this::updateThumbnailVisibility);
    }

    private void refreshFacePanel() {
        runOnUiThread(this::updateFacePanel);
    }

    /**
     * Three states: item not ready shows the loading panel; ready with zero faces shows the
     * no-face text; ready with faces fills the grid and counter.
     */
    private void updateFacePanel() {
        if (selectedItem == null) {
            showMessageAsync("selected image data is null");
            return;
        }

        if (selectedItem.isReady()) {
            loadingPanel.setVisibility(View.GONE);

            if (selectedItem.getFaceCount() == 0) {
                facesSelectorBound.setVisibility(View.GONE);
                selectedFaceCountText.setVisibility(View.GONE);
                facesGrid.setVisibility(View.GONE);
                noFaceText.setVisibility(View.VISIBLE);

                //No Face Detected
            } else {
                facesSelectorBound.setVisibility(View.VISIBLE);
                selectedFaceCountText.setVisibility(View.VISIBLE);
                facesGrid.setVisibility(View.VISIBLE);
                noFaceText.setVisibility(View.GONE);

                // The adapter receives the selected item's faces, so face cells always belong to
                // the selected image.
                facesAdapter.setItems(selectedItem.getFaces());
                updateFaceCount();
            }
        } else {
            loadingPanel.setVisibility(View.VISIBLE);

            facesSelectorBound.setVisibility(View.GONE);
            selectedFaceCountText.setVisibility(View.GONE);
            facesGrid.setVisibility(View.GONE);
            noFaceText.setVisibility(View.GONE);
        }

        // The flag is cleared even in the loading state. When the faces arrive later,
        // onFacesChanged reaches refreshThumbnail, which either refreshes this panel or sets the
        // flag again.
        faceDetectPending = false;
    }

    private void onImageUnsupported(ImageItem imageItem) {
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void bindImageToView() {
        if (selectedItem != null && nativeImageView != null) {
            nativeImageView.setImage(selectedItem);
        }
    }

    void setupSurface() {
        surfaceView = findViewById(R.id.surface_view_image_view);
        // RGBA_8888 sets the surface's pixel format before the native renderer draws to it.
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (holder == null)
                    return;

                // surfaceChanged, not surfaceCreated, performs the attach, so it runs again
                // whenever the surface size or format changes.
                surfaceHolder = holder;

                // the native renderer is attached off the UI thread
                if (nativeImageView != null) {
                    new Thread(() -> nativeImageView.attachSurface(holder)).start();
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    void setupNativeImage() {
        nativeImageView = new NativeImageView(new NativeImageView.Listener() {
            // Runs on the UI thread: the overlay gets the image size and both views request a new
            // layout.
            private void applyImageSize(int width, int height) {
                motionView.setMediaSize(width, height, 0);
                surfaceView.requestLayout();
                motionView.requestLayout();
            }

            @Override
            public void onImageLoadFailed(ImageItem imageItem) {
                showMessageAsync("image is not supported");
                onImageUnsupported(imageItem);
            }

            @Override
            public void onImageSizeReady(int width, int height) {
                // The size is stored on the item selected when the callback arrives, and the
                // surface gets it directly; view layout is then posted to the UI thread.
                if (selectedItem != null) {
                    selectedItem.setHeight(height);
                    selectedItem.setWidth(width);
                }

                if (surfaceView != null) {
                    surfaceView.setContentSize(width, height);
                }

                runOnUiThread(() -> applyImageSize(width, height));
            }
        });
    }

    /**
     * Ids start at 1 and follow path order. For paths [a, b, c] the ids are 1, 2, 3, and item 1 is
     * selected before it is added to the list.
     */
    private void loadImagePaths(ArrayList<String> imagePaths) {
        int idIndex = 0;
        for (String imagePath : imagePaths) {
            int imageId = ++idIndex;
            // Each item keeps a callback that loads its bitmap through loadThumbnail with its own
            // id when the item calls it.
            ImageItem imageItem = new ImageItem(imageId, item -> loadThumbnail(imageId, item));

            imageItem.setPath(imagePath);

            if (idIndex == 1) {
                selectImage(imageItem);
            }

            imageItems.add(imageItem);
        }
    }

    /**
     * Glide's memory cache is skipped for this load. Two separate mutable copies are made, one for
     * the thumbnail and one for the working bitmap, so the item does not hold Glide's own
     * resource.
     */
    private void loadThumbnail(int imageId, ImageItem imageItem) {
        Glide.with(this)
                .asBitmap()
                .load(imageItem.getPath())
                .skipMemoryCache(true)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        //load to imageItem;
                        imageItem.setThumbnail(resource.copy(resource.getConfig(), true));
                        imageItem.setBitmap(resource.copy(resource.getConfig(), true));

                        // The thumbnail and, if this is the selected image, the face panel are
                        // refreshed on the UI thread.
                        refreshThumbnailAsync(imageId);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        showMessageAsync("errorDrawable.toString()");

                    }
                });
    }

    private void selectImage(ImageItem imageItem) {
        selectedItem = imageItem;
        motionView.setImageData(imageItem);
        // The overlay takes whatever size the item holds now; onImageSizeReady sets it again once
        // the native image reports its real size.
        motionView.setMediaSize(imageItem.getWidth(), imageItem.getHeight(), 0);

        // Posted so the layout request runs after the overlay has processed the new image data.
        motionView.post(this::requestImageLayout);

        bindImageToView();
    }

    /**
     * Finds the adapter position by id. With id 3 at index 2, position 2 is redrawn.
     */
    private void refreshThumbnail(int targetId) {
        if (thumbnailAdapter != null) {
            for (ImageItem item : imageItems) {
                if (targetId == item.getId()) {
                    thumbnailAdapter.notifyItemChanged(imageItems.indexOf(item));
                    break;
                }
            }
        }

        // Only the selected item affects the face panel: in face mode it refreshes now, otherwise
        // the refresh waits until showFacePanel.
        if (selectedItem != null && selectedItem.getId() == targetId) {
            if (currentMode == MenuMode.FACE_DETECTING) {
                refreshFacePanel();
            } else {
                faceDetectPending = true;
            }
        }
    }

    private void selectFirstThumbnail() {
        thumbnailAdapter.selectItem(0);
    }

    private void updateFaceCount() {
        if (selectedItem != null) {
            // Shows selected over total, for example "2/5" when two of five detected faces are
            // selected.
            selectedFaceCountText.setText(String.format("%d/%d", selectedItem.getSelectedCount(), selectedItem.getFaceCount()));
        }
    }

    //----------Animation helpers
    private void slidePanelIn(View targetPanel, boolean shaking, boolean right) {
        // The outgoing panel slides out first, with the same direction flag as the incoming one.
        hideCurrentPanel(right);

        Animation animation = AnimationUtils.loadAnimation(MainActivityImage.this, right ? R.anim.slide_left_in : R.anim.slide_right_in);
        animation.setDuration(SIMPLE_ANIMATION_TIME);

        // The damped-cosine interpolator makes the panel overshoot and settle.
        animation.setInterpolator(MainActivityImage::shakeInterpolate);

        targetPanel.setVisibility(View.VISIBLE);

        targetPanel.startAnimation(animation);
    }

    private void shrinkOptionsBar() {
        animateHeight(optionsBar, optionsBar.getHeight(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, collapsedHeightDp,
                getResources().getDisplayMetrics()), 200);
    }

    private void expandOptionsBar() {
        // Expansion always starts from the collapsed height, unlike shrinkOptionsBar, which starts
        // from the bar's current height.
        animateHeight(optionsBar, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, collapsedHeightDp,
                getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, expandedHeightDp,
                getResources().getDisplayMetrics()), 300);
    }

    /**
     * A single ValueAnimator is wrapped in an AnimatorSet only so the accelerate-decelerate
     * interpolator applies; each frame sets the view's layout height.
     */
    public static void animateHeight(final View view, int start, int end, int duration) {
        ValueAnimator anim = ValueAnimator.ofInt(start, end).setDuration(duration);

        anim.addUpdateListener(valueAnimator -> applyAnimatedHeight(view, valueAnimator));

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(anim);
        animatorSet.start();
    }

    /**
     * Writes the animated value into the existing layout params and asks for layout; nothing else
     * changes.
     */
    private static void applyAnimatedHeight(View v, ValueAnimator valueAnimator) {
        int val = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = val;
        v.requestLayout();
    }

    /**
     * Damped cosine f(t) = 1 − e^(−t/d)·cos(q·t) with d = 0.2, q = 10. f(0) = 0; at t = 0.3,
     * e^−1.5 ≈ 0.223 and cos 3 ≈ −0.990 give about 1.221, an overshoot; at t = 1 it is about
     * 1.006.
     */
    private static float bounceInterpolate(float t) {
        float d = 0.2F;
        float q = 10.0F;

        return (float) (-1 *  Math.pow(Math.E, -t / d) * Math.cos(q * t) + 1);
    }

    /**
     * Same curve with d = 0.1 and q = 5, so it settles faster: at t = 0.2, 1 − 0.135·0.540 ≈
     * 0.927; at t = 0.5, about 1.005.
     */
    private static float shakeInterpolate(float t) {
        float d = 0.1F;
        float q = 5.0F;

        return (float) (-1 *  Math.pow(Math.E, -t / d) * Math.cos(q * t) + 1);
    }

    /**
     * Same formula and constants as shakeInterpolate, used for panels sliding out.
     */
    private static float overshootOut(float t) {
        float d = 0.1F;
        float q = 5.0F;

        return (float) (-1 *  Math.pow(Math.E, -t / d) * Math.cos(q * t) + 1);
    }

    /**
     * Returns true when a click should be dropped. Each dropped click posts a reset on the current
     * thread's looper 3000 ms later, so several dropped clicks queue several resets.
     */
    private boolean isBusyAndDelay() {
        if (busy)
            new Handler().postDelayed(this::clearBusy, 3000);

        return busy;
    }

    private void clearBusy() {
        busy = false;
    }

    /**
     * dp times screen density, for example 200 dp at density 2.75 gives 550 px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The constraints are cloned from a layout resource. beginDelayedTransition must come before
     * applyTo so that the position change is animated by ChangeBounds.
     */
    private void applyMenuLayout(ConstraintLayout targetLayout, int layoutResId) {
        ConstraintSet newConstraintSet = new ConstraintSet();
        newConstraintSet.clone(MainActivityImage.this, layoutResId);

        ChangeBounds transition = new ChangeBounds();
        transition.setInterpolator(new AnticipateInterpolator(1.0f));
        transition.setDuration(SIMPLE_ANIMATION_TIME);

        TransitionManager.beginDelayedTransition(targetLayout, transition);
        newConstraintSet.applyTo(targetLayout);
    }

    //----------Lifecycle Callbacks
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys and values match the reads at the top of onCreate.
        outState.putBoolean("chv", dRplague1_2.o);
        outState.putString("vmn", SessionState.sessionId);
        outState.putString("jkli", SessionState.sessionLabel);
    }

    //----------UI Callbacks

    @Override
    public void onBitmapMissing(int position, ImageItem imageItem) {
        Glide.with(this)
                .asBitmap()
                .load(imageItem.getPath())
                .skipMemoryCache(true)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        //load to imageItem;
                        imageItem.setThumbnail(resource.copy(resource.getConfig(), true));
                        imageItem.setBitmap(resource.copy(resource.getConfig(), true));

                        // Posted to the recycler so the adapter is notified on the UI thread after
                        // the bitmap is stored.
                        thumbnailRecycler.post(() -> thumbnailAdapter.notifyItemChanged(position));
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        showMessageAsync("errorDrawable.toString()");

                    }
                });
    }

    @Override
    public void onSelectionToggled(ImageItem imageItem, boolean selected) {
        selectImage(imageItem);
        thumbnailRecycler.post(() -> thumbnailAdapter.selectItem(imageItems.indexOf(imageItem)));

        faceDetectPending = true;

        if (currentMode == MenuMode.FACE_DETECTING) {
            refreshFacePanel();
        }
    }

    //----------Dialogs
    void showExitDialog() {
        exitDialog = new Dialog(MainActivityImage.this, R.style.CustomDialog);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exit_dialog);

        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(exitDialog.getWindow().getAttributes());

        // Fixed 200 dp dialog height.
        params.height = (int) dpToPx(MainActivityImage.this, 200);

        exitDialog.findViewById(R.id.bound_exit_layout).setClipToOutline(true);

        // Width is min(screen width − 60 dp, 350 dp). At density 3 on a 1080 px screen, 1080 − 180
        // = 900, which is under 1050, so 900 px; on a 1440 px screen 1260 exceeds 1050, so 1050
        // px.
        params.width = getResources().getDisplayMetrics().widthPixels - (int) dpToPx(MainActivityImage.this, 60) > dpToPx(MainActivityImage.this, 350) ?
        (int) dpToPx(MainActivityImage.this, 350) : getResources().getDisplayMetrics().widthPixels - (int) dpToPx(MainActivityImage.this, 60);

        exitDialog.getWindow().setAttributes(params);

        exitDialog.show();

        // Cancelling, by back or an outside touch, returns to face mode instead of exiting.
        exitDialog.setOnCancelListener(this::onExitDialogCancel);

        View noExitBtn = exitDialog.findViewById(R.id.no_exit);
        View yesExit = exitDialog.findViewById(R.id.yes_exit);

        final SmoothCheckBox checkBox = exitDialog.findViewById(R.id.check_box_save_project);

        // Tapping the label toggles the checkbox, passing true as the second argument to
        // setChecked.
        exitDialog.findViewById(R.id.save_project_txt).setOnClickListener((view) ->
            checkBox.setChecked(!checkBox.isChecked(), true)

        );

        // Saving the project is checked by default.
        checkBox.setChecked(true);

        noExitBtn.setOnClickListener(this::onNoExitClick);

        yesExit.setOnClickListener(this::onYesExitClick);
    }

    private void onExitDialogCancel(DialogInterface dialogInterface) {
        // Through runOnUiThread, so face mode is restored on the UI thread.
        requestFaceDetectMode();
    }

    private void requestFaceDetectMode() {
        runOnUiThread(this::enterFaceDetectMode);
    }

    /**
     * The face panel slides in only if it is not already current, but the menu is opened and the
     * face highlight reapplied every time.
     */
    private void enterFaceDetectMode() {
        if (currentMode != MenuMode.FACE_DETECTING) {
            showFacePanel();
        }

        openMenu();

        switchMode(MenuMode.FACE_DETECTING);

        stateImage.setSelected(true);
    }

    private void onSettingsResult(ActivityResult activityResult) {
        // The only action taken on return from settings is posting the empty doNothing, and only
        // when dRplague1_2.o is true and LicenseUtils.isUnlocked passes.
        if (dRplague1_2.o && LicenseUtils.isUnlocked(getApplicationContext())) {
            runOnUiThread(MainActivityImage::doNothing);
        }
    }

    private static void doNothing() {

    }

    void openSettings() {
        Intent intent = new Intent(MainActivityImage.this, SettingActivity.class);
        // Settings is started through the result launcher, so coming back runs onSettingsResult.
        settingsLauncher.launch(intent);
    }

    private void onNoExitClick(View view) {
        exitDialog.dismiss();
        // Going through performClick runs onFaceDetectClick with its busy check, so declining
        // behaves like tapping the face button.
        findViewById(R.id.face_detect_btn).performClick();
    }

    private void onYesExitClick(View view) {
        if (((SmoothCheckBox) exitDialog.findViewById(R.id.check_box_save_project)).isChecked()) {
            // Saving runs before release and finish, while the items and their shapes are still in
            // memory.
            saveProjects();
        }

        runOnUiThread(this::dismissExitDialog);

        // Player.release runs before finish, after the dialog dismissal is queued.
        Player.release();

        exiting = true;
        finish();
    }

    private void dismissExitDialog() {
        exitDialog.dismiss();
    }

    /**
     * The reverse of the template branch in onCreate: each open photo becomes a draft named by its
     * path, its rectangles and ellipses the layers, each with one point holding the shape's bounds.
     * Faces are not stored; they are found again when the project opens.
     */
    private void saveProjects() {
        for (ImageItem imageItem : imageItems) {
            List<MaskEntity> layers = new ArrayList<>();
            for (MotionEntity entity : imageItem.getShapes()) {
                // The shape type picks the layer class; the last argument numbers layers from 1 in
                // shape order.
                MaskEntity layer = ((ShapeEntity) entity).getShapeType() == MaskEntity.MaskShape.RECTANGLE
                        ? new RectMaskEntity(new EntityBounds(), new Rect(), 1, 1, layers.size() + 1)
                        : new OvalMaskEntity(new EntityBounds(), new Rect(), 1, 1, layers.size() + 1);
                // Key 0 holds the bounds, which onCreate's smallest-key lookup reads back when the
                // draft is opened.
                layer.getPoints().put(0L, entity.getBounds().copy());
                layer.setMaskType(entity.getBlurType().getValue());
                layers.add(layer);
            }
            // A fresh path per image is built from the millisecond clock and the item id, e.g.
            // "<millis>_2" inside the projects directory; template sessions write back to
            // projectPath instead.
            String path = fromTemplate ? projectPath
                    : new File(FileUtils.getProjectsDir(this), System.currentTimeMillis() + "_" + imageItem.getId()).getPath();
            new TemplateSerializer().save(new TemplateModel(path, imageItem.getPath(), layers, TemplateModel.Type.DRAFT, imageItem.getId(), 0, 1));
        }
    }

    private void onPermissionGranted() {
    }

    private void onFallbackInit() {
    }

    //----------UI Callbacks Implementations

    @Override
    public void onFacesChanged(ArrayList<EntityBounds> faceBounds, int imageId) {
        // The analyzer reports on the worker thread; the faces are made on the UI thread, which
        // draws them.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts the same call on the UI thread and returns, so the body below runs only on
            // the main looper.
            runOnUiThread(() -> onFacesChanged(faceBounds, imageId));
            return;
        }
        for (ImageItem imageItem: imageItems) {
            if (imageItem.getId() != imageId)
                continue;

            // Face numbers restart at 1 for each image, in the analyzer's bounds order.
            int i = 0;

            ArrayList<FaceEntity> faceEntities = new ArrayList<>();

            for (EntityBounds bounds : faceBounds) {
                // Each analyzed image keeps its faces in its own item; the overlay draws only the
                // selected item's.
                FaceEntity faceEntity = motionView.addFaceEntity(bounds, ++i);
                faceEntities.add(faceEntity);
            }

            // Replaces the item's earlier face list rather than adding to it.
            imageItem.setFaceEntities(faceEntities);

            // Goes through refreshThumbnail, which refreshes the face panel now or marks it
            // pending, depending on selection and mode.
            refreshThumbnailAsync(imageId);

            break;
        }
    }

    @Override
    public void onEntityTapped(MotionEntity entity) {

    }

    @Override
    public void onEntityChanged() {

    }

    /**
     * Lets background callbacks request a thumbnail refresh by item id.
     */
    public void refreshThumbnailAsync(int id) {
        runOnUiThread(() -> refreshThumbnail(id));
    }

    @Override
    public void onEntitySelected(@Nullable MotionEntity entity) {
        // In face mode, tapping a face only refreshes the grid and the counter; in any other
        // mode except EDIT, tapping an entity switches to EDIT and selects it again there.
        if (currentMode == MenuMode.FACE_DETECTING)  {
            // Only face taps refresh the grid, posted to facesGrid; other entities tapped in face
            // mode are ignored.
            if (entity instanceof FaceEntity)
                facesGrid.post(this::resetFaceAdapter);
        } else if (currentMode != MenuMode.EDIT) {
            showEditPanel();
            switchMode(MenuMode.EDIT);

            // The entity is selected again after the mode switch, since switching to EDIT
            // reconfigures the overlay.
            motionView.selectEntity(entity, false);

        }
    }

    /**
     * Redraws every face cell and the counter after a face's selection changed on the overlay.
     */
    private void resetFaceAdapter() {
        facesAdapter.notifyDataSetChanged();
        updateFaceCount();
    }

    @Override
    public void onSelectionCleared() {
    
    }

    @Override
    public void onAnalysisDone() {

    }

    /**
     * Runs on the worker thread and analyzes images in list order. Each call passes the item id so
     * results can be matched in onFacesChanged, and the settings values are read again at every
     * call.
     */
    private void detectFacesInBackground() {
        for (ImageItem imageItem : imageItems) {
            faceAnalyzer.analyze(imageItem.getPath(), SettingActivity.backend.getValue(), SettingActivity.analysisMode.getIndex(),
                    imageItem.getId());
        }
    }
}
