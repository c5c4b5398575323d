/*
 * Lists saved projects on two pager tabs, not finished and finished, and shows a details panel for
 * the project picked in the current tab. ProjectsFragment pages report through the
 * ProjectAdapter.Listener callbacks, which set selectedProject; open starts MainActivityImage with
 * the project file path, and delete removes the project file and, when it sits in the output
 * directory, the video file named by the project. Calls to a page go through
 * pagerAdapter.getCurrentFragment(), so they reach the page the pager last made primary. Panel
 * changes are run on the UI thread.
 */
package com.teltavel.facefilter.previousproject;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teltavel.facefilter.HomeActivity;
import com.teltavel.facefilter.MainActivityImage;
import com.teltavel.facefilter.R;
import com.teltavel.facefilter.li.FileHelper;
import com.teltavel.facefilter.template.TemplateModel;
import com.teltavel.facefilter.utils.AnimationHelper;

import androidx.annotation.NonNull;

import raltalio.player.PlayerHelper;

import java.io.File;

import util.time.TimeFormatter;

public class PreviousWorkActivity extends AppCompatActivity implements ProjectAdapter.Listener {

    /**
     * Bundle key for the flag that decides which tab a ProjectsFragment shows.
     */
    public static final String NOT_FINISHED_ARG = "KIR";
    /**
     * Loading overlay, shown and hidden through setLoadingVisible.
     */
    private ConstraintLayout progressBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Its visibility is the state the show and hide methods check, so each fade plays only when
     * the panel really changes.
     */
    private View selectedPanel;
    private ProjectPagerAdapter pagerAdapter;
    /**
     * Set by each listener callback and cleared by onSelectionCleared; open and confirmed delete
     * do nothing while it is null.
     */
    private TemplateModel selectedProject;
    private View shapeView;
    private HorizontalScrollView scrollView;

    private View openButton;
    private View deleteButton;

    /**
     * Held in fields and attached to the buttons in setupViewPager.
     */
    private final View.OnClickListener deleteClickListener = view -> onDeleteClick(view);
    private final View.OnClickListener openClickListener = view -> onOpenClick(view);

    /**
     * Fills the panel's views from the project; the name view shows only the file name part of
     * getName().
     */
    private void showProjectDetails(TemplateModel project) {
        View dialog = findViewById(R.id.dialog_project);
        dialog.setClipToOutline(true);
        TextView duration = findViewById(R.id.duration_video_txt_project);
        TextView name = findViewById(R.id.video_name_project);
        TextView mask = findViewById(R.id.count_mask_txt_project);
        TextView lastModify = findViewById(R.id.last_modify_txt_project);
        ImageView thumbnail = findViewById(R.id.image_video_project);
        duration.setText(TimeFormatter.formatTime((int)project.getDuration()));
        name.setText(FileHelper.getFileName(project.getName()));
        name.setSelected(true);
        lastModify.setSelected(true);
        mask.setText(String.valueOf(project.getLayerCount()));
        lastModify.setText(project.getLastModified());
        thumbnail.setImageBitmap(project.getThumbnail());
    }

    /**
     * Only a visible panel fades out; afterwards the current page's adapter selection is cleared
     * as well.
     */
    private void hideSelectedPanel() {
        if (selectedPanel.getVisibility() == View.VISIBLE) {
            AnimationHelper.playAnimation(getApplicationContext(), selectedPanel, R.anim.fade_out);
            selectedPanel.setVisibility(View.GONE);
            ((ProjectsFragment)pagerAdapter.getCurrentFragment()).clearAdapterSelection(false, false);
        }
    }

    /**
     * The No button has no listener, so it only dismisses; Yes runs onDeleteConfirmed.
     */
    private void onDeleteClick(View view) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getResources().getString(R.string.delete_template))
                .setMessage(getResources().getString(R.string.are_you_sure_from_deleting) +" \n" + getResources().getString(R.string.if_you_delete_this_project_its_not))
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(getResources().getString(R.string.no), null)
                .setIcon(R.drawable.ic_delete).show();
    }

    private void onOpenClick(View view) {
        if (selectedProject != null) {
            // This visibility change is posted, while the next line shows the overlay at once;
            // when the file is missing, the posted hide runs after the posted show, so the overlay
            // ends hidden.
            setLoadingVisible(true);
            progressBar.setVisibility(View.VISIBLE);
            String srcPath = selectedProject.getFilePath();
            File prFile = new File(srcPath);
            if (!prFile.exists()) {
                setLoadingVisible(false);
                return;
            }
            Intent intent = new Intent(this, MainActivityImage.class);
            intent.putExtra("is_template", true);
            // Aspect ratio taken from the thumbnail, 1 while there is none.
            intent.putExtra("ratio_w", selectedProject.getThumbnail() == null ? 1f : (float) selectedProject.getThumbnail().getWidth() / (float)selectedProject.getThumbnail().getHeight());
            intent.putExtra("project_path", prFile.getPath());
            // The overlay stays up while MainActivityImage starts; onResume hides it when the user
            // returns.
            hideSelectedPanelAsync();
            startActivity(intent);
        }
    }

    /**
     * Deletes the project's video only when the project is not marked missing and its path
     * contains the output directory, so files elsewhere are never removed. The page list drops the
     * template only if the project file was really deleted, and the panel is hidden in every case.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (selectedProject != null) {
            String path = selectedProject.getFilePath();
            String finalVideo = selectedProject.getName();
            if (!selectedProject.isMissing()) {
                if (finalVideo.contains(FileHelper.getOutputDirectory())) {
                    File vResult = new File(finalVideo);
                    if (vResult.exists()) {
                        vResult.delete();
                    }
                }
            }
            File prFile = new File(path);
            if (prFile.exists()) {
                if (prFile.delete()) {
                    ((ProjectsFragment) pagerAdapter.getCurrentFragment()).removeSelectedTemplate();
                }
            }
            hideSelectedPanelAsync();
        }
    }

    private void onCloseClick(View view) {
        hideSelectedPanelAsync();
    }

    private void onSelectedPanelClick(View view) {
        hideSelectedPanelAsync();
    }

    /**
     * Used by the missing-video dialog and relies on onLockedTemplateClicked having set
     * selectedProject; it deletes only the project file and leaves the panel as it is.
     */
    private void deleteProjectFile(DialogInterface dialog, int which) {

        String path = selectedProject.getFilePath();
        File prFile = new File(path);
        if (prFile.exists()) {
            if (prFile.delete()) {
                ((ProjectsFragment) pagerAdapter.getCurrentFragment()).removeSelectedTemplate();
            }
        }
    }

    private void showSelectedPanel() {

        // Only a GONE panel is shown, so an INVISIBLE one is left unchanged.
        if (selectedPanel.getVisibility() == View.GONE) {
            AnimationHelper.playAnimation(getApplicationContext(), selectedPanel, R.anim.fade_in);
            selectedPanel.setVisibility(View.VISIBLE);
        }
    }

    private void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshProjects() {
        ((ProjectsFragment)pagerAdapter.getCurrentFragment()).reloadTemplates();
    }

    /**
     * The pager adapter must be set before the tabs are linked to the pager, since tab titles come
     * from it.
     */
    private void setupViewPager() {
        pagerAdapter = new ProjectPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(this.viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(this.viewPager));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Maps the pager's scroll range onto the extra width of the background shape.
            private float scrollRatio() {
                // Example: shape 1600 px, pager 1000 px, 2 pages gives (1600 - 1000) / 2000 = 0.3.
                return (float)(shapeView.getWidth() - viewPager.getWidth()) / (viewPager.getWidth() * viewPager.getAdapter().getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With the example ratio, halfway from page 0 to 1 (500 px) scrolls the background
                // 150 px, and page 1 itself scrolls it 300 px.
                int scrollPos = (int)((viewPager.getWidth() * position + positionOffsetPixels) * this.scrollRatio());
                scrollView.scrollTo(scrollPos, 0);
            }

            // Switching tabs clears the selection on the fragment held as current.
            @Override
            public void onPageSelected(int position) {
                ((ProjectsFragment)pagerAdapter.getCurrentFragment()).clearAdapterSelection(true, true);
            }
        });
        openButton.setOnClickListener(openClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        // The close button and a tap on the panel both hide it.
        findViewById(R.id.btn_close_project).setOnClickListener(view -> onCloseClick(view));
        selectedPanel.setOnClickListener(view -> onSelectedPanelClick(view));
    }

    /**
     * OK only dismisses; Delete removes the project file of selectedProject.
     */
    private void showMissingVideoDialog() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(getResources().getString(R.string.sorry_the_video_of_this_project_deleted_or_moved) + "\n"
                        + getResources().getString(R.string.you_can_not_use_this_project))
                .setNegativeButton(getResources().getString(R.string.ok), null)
                .setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> deleteProjectFile(dialog, which))
                .setIcon(R.drawable.ic_warning).show();
    }

    /**
     * runOnUiThread runs at once when already on the UI thread and posts otherwise.
     */
    private void showSelectedPanelAsync() {
        runOnUiThread(() -> PreviousWorkActivity.this.showSelectedPanel());
    }

    /**
     * Posting on the overlay's queue delays the change until current UI work ends, even on the UI
     * thread; before bindViews the overlay is null and nothing happens.
     */
    private void setLoadingVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.post(() -> PreviousWorkActivity.this.setProgressBarVisible(visible));
        }
    }

    private void refreshProjectsAsync() {
        runOnUiThread(() -> PreviousWorkActivity.this.refreshProjects());
    }

    private void hideSelectedPanelAsync() {
        runOnUiThread(() -> PreviousWorkActivity.this.hideSelectedPanel());
    }

    /**
     * Must run after setContentView, since every lookup is made in previous_work_page.
     */
    private void bindViews() {
        viewPager = findViewById(R.id.view_pager_previous_work);
        tabLayout = findViewById(R.id.tab_layout);
        openButton = findViewById(R.id.btn_open_project);
        deleteButton = findViewById(R.id.btn_delete_project);
        progressBar = findViewById(R.id.bound_progress_bar_main);
        scrollView = findViewById(R.id.back_ground_previous_work);
        shapeView = findViewById(R.id.bound_shape_previous);
        selectedPanel = findViewById(R.id.include_selected_project);
    }

    /**
     * onResume's null check relies on these fields staying null until bindViews and setupViewPager
     * have run.
     */
    public PreviousWorkActivity() {
        selectedProject = null;
        pagerAdapter = null;
        shapeView = null;
        scrollView = null;
        this.tabLayout = null;
        this.viewPager = null;
        this.openButton = null;
        this.deleteButton = null;
        this.progressBar = null;
    }

    @Override
    public void onTemplateSelected(TemplateModel project) {
        this.selectedProject = project;
        this.showProjectDetails(project);
        this.showSelectedPanelAsync();
        if (!this.openButton.isEnabled()) {
            this.openButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.previous_work_page);
        // Runs before any FileHelper path lookups made by this screen.
        FileHelper.init(this.getApplicationContext());
        try {
            // A failed PlayerHelper start is printed and the screen still opens.
            if (!PlayerHelper.isInitialized()) {
                PlayerHelper.initialize(this.getApplicationContext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.bindViews();
        // Set before setupViewPager so the tabs get the string resources while the adapter has no
        // current fragment yet.
        ProjectPagerAdapter.notFinishedTitle = this.getResources().getString(R.string.not_finished_project);
        ProjectPagerAdapter.finishedTitle = this.getResources().getString(R.string.finished_project);
        this.setupViewPager();
        HomeActivity.isStoragePermitted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binds views, rebuilds the pager and re-initializes PlayerHelper only when a view or
        // the pager is missing; a resume with no project selected keeps the pager and its tab.
        if (this.viewPager == null || this.tabLayout == null || this.openButton == null || this.deleteButton == null || this.pagerAdapter == null || this.progressBar == null) {
            this.bindViews();
            this.setupViewPager();
            PlayerHelper.initialize(this.getApplicationContext());
        }
        // Clears the loading overlay left by onOpenClick when the user comes back.
        this.setLoadingVisible(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("creatagian", true);
    }

    @Override
    public void onTemplateInfoRequested(TemplateModel project) {
        this.selectedProject = project;
    }

    @Override
    public void onLockedTemplateClicked(TemplateModel project) {
        // Stored first, since the dialog's Delete button reads selectedProject.
        this.selectedProject = project;
        showMissingVideoDialog();
    }

    @Override
    public void onSelectionCleared() {
        this.selectedProject = null;
        this.hideSelectedPanelAsync();
    }
}
