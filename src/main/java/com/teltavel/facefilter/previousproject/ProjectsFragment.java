/*
 * Lists saved projects of one kind, drafts or templates, chosen by the "KIR" flag, and shows them
 * through ProjectAdapter. Loading runs on plain background threads. onActivityCreated and onResume each start a thread
 * that, once both the host callback and the adapter exist, scans the projects directory, builds
 * Template objects and hands the new list to the adapter. Everything that touches views is posted
 * to main-looper handlers or to emptyView itself. Thumbnails load lazily: the adapter requests one
 * when it binds an item without a bitmap, Glide decodes the file, and an item update is posted for
 * that position.
 */
package com.teltavel.facefilter.previousproject;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.teltavel.facefilter.R;
import com.teltavel.facefilter.template.TemplateModel;
import com.teltavel.facefilter.template.TemplateSerializer;
import com.teltavel.facefilter.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This fragment hosts a list that shows either the drafts or the
 * templates.
 */
public class ProjectsFragment extends Fragment {
    /**
     * A handler used to post list refreshes
     * that have to happen on the main thread.
     */
    private final Handler refreshHandler =
            new Handler(Looper.getMainLooper());

    /**
     * A handler that will be used to post item update requests.
     */
    private final Handler itemUpdateHandler =
            new Handler(Looper.getMainLooper());

    /**
     * True if this fragment displays drafts. False if it is used to display templates.
     */
    private boolean isDraftMode;

    /**
     * The list of templates or drafts.
     */
    private List<TemplateModel> templates = new CopyOnWriteArrayList<>();

    /**
     * The recycler view responsible to display the templates or
     * drafts.
     */
    private RecyclerView recyclerView;

    /**
     * A view that will be visible if no drafts/templates is found.
     */
    private TextView emptyView;

    /**
     * The interface for interacting with the host activity.
     */
    private ProjectAdapter.Listener hostCallback;

    /**
     * The adapter for our recycler view.
     */
    private ProjectAdapter templateAdapter;

    private boolean initialized = false;

    /**
     * Tries to load and create template objects of the given kind
     * from the stored templates and hands them to the adapter.
     * Otherwise, silently exits from the method.
     */
    private synchronized void loadTemplatesOfKind(TemplateModel.Type kind) {
        // Synchronized so the loader threads started from onActivityCreated and onResume never build lists at the same
        // time. The result replaces templates wholesale with a plain ArrayList, so the initial
        // CopyOnWriteArrayList is only used until the first successful load.
        TemplateSerializer loader = new TemplateSerializer();
        // Get the template paths
        List<String> templatePaths = FileUtils.listFiles(FileUtils.getProjectsDir(getContext()), -1);

        // A null listing or null filter result returns at once, leaving the current list and
        // adapter untouched and skipping updateEmptyState.
        if (templatePaths == null) return;
        List<String> filteredPaths = TemplateSerializer.filterPathsByType(templatePaths, kind);

        if (filteredPaths == null) return;
        List<TemplateModel> newTemplates = new ArrayList<TemplateModel>();
        for (String path : filteredPaths) {
            // Create template objects from the paths
            TemplateModel template = loader.readHeader(path);
            // Paths that readHeader cannot turn into a Template are dropped, so positions in the new
            // list need not match the file listing.
            if (template == null) continue;

            // Add the new template to the list.

            newTemplates.add(template);
        }
        templates = newTemplates;
        // The adapter receives the same list object as templates, so removals made later through
        // templates are seen by the adapter as well. It is handed over on the main thread just
        // before the refresh that updateEmptyState posts, so the list never sees it change
        // without a notice.
        if (templateAdapter != null) {
            refreshHandler.post(() -> templateAdapter.setTemplates(newTemplates));
        }

        // setTemplates does not redraw anything itself; this call posts the list refresh to the
        // main thread and sets the empty view.
        updateEmptyState();
    }

    /**
     * Loads the thumbnail of the template at the given position
     * and posts an item update once it is ready. Marks the template
     * as missing if its thumbnail file does not exist.
     *
     * @param position the position of the template to load thumbnail.
     */
    private void loadThumbnail(int position, TemplateModel template) {
        File thumbnailFile = new File(template.getThumbnailPath());

        // Marking the template missing makes the adapter's next bind show the placeholder instead
        // of asking for this thumbnail again.
        if (!thumbnailFile.exists()) {
            template.setMissing(true);
            postItemUpdate(position);
            return;
        }

        Glide.with(getActivity())
                .asBitmap()
                .load(Uri.fromFile(thumbnailFile))
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .override(500, 300))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                             @Nullable Transition<? super Bitmap> transition) {
                        // The bitmap is copied into a mutable instance before it is stored, so the
                        // template keeps its own bitmap rather than the one handed to this target.
                        template.setThumbnail(resource.copy(resource.getConfig(), true));
                        postItemUpdate(position);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * Reloads the stored templates and drafts.
     * This method will trigger an adapter refresh.
     */
    void reloadTemplates() {
        // Runs on the thread started in onResume. The extra updateEmptyState also covers the cases where
        // loading returns early and posts nothing.
        loadTemplatesIfReady();
        updateEmptyState();
    }

    /**
     * Notifies the adapter that the item at the specified
     * position is updated.
     */
    private void notifyItemUpdated(int position) {
        // Does nothing until onCreateView has built the adapter.
        if (templateAdapter == null) return;

        if (recyclerView != null) recyclerView.getRecycledViewPool().clear();
        templateAdapter.notifyItemChanged(position);
    }

    /**
     * Notifies the adapter that the list has changed.
     */
    private void notifyListChanged() {
        if (templateAdapter == null) return;
        if (recyclerView != null) recyclerView.getRecycledViewPool().clear();
        templateAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the empty view.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the empty view.
     */
    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Loads templates if both the host callback and the adapter are set.
     */
    private void loadTemplatesIfReady() {
        // Loading is guarded on both entry points, the thread from onActivityCreated and reloadTemplates from onResume.
        // When either the host or the adapter is still null, nothing is loaded.
        if (hostCallback != null && templateAdapter != null) {
            loadTemplatesOfKind(isDraftMode? TemplateModel.Type.DRAFT: TemplateModel.Type.TEMPLATE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host is taken from getActivity() only when it implements ProjectAdapter.Listener. Otherwise
        // hostCallback stays null, and neither this path nor onResume loads anything.
        if (getActivity() instanceof ProjectAdapter.Listener) {
            hostCallback = (ProjectAdapter.Listener) getActivity();
            // The adapter exists here only if the view was created first; otherwise onCreateView
            // attaches the listener when it builds the adapter.
            if (templateAdapter != null) {
                templateAdapter.setSelectionListener(hostCallback);
            }

            // The scan reads the file system, so it runs off the main thread; view work comes back
            // through the handlers.
            new Thread(() -> loadTemplatesIfReady()).start();
        }
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // Reads the flag that newInstance stored under the same NOT_FINISHED_ARG key, from the bundle returned
        // by getArguments().
        isDraftMode = getArguments().getBoolean(
            PreviousWorkActivity.NOT_FINISHED_ARG
        );
    }

    /**
     * Clears selection in the adapter.
     *
     * @param willNotify notify item changed.
     */
    void clearAdapterSelection(boolean willNotify, boolean notifyListener) {
        if (templateAdapter != null) {
            templateAdapter.clearSelection(willNotify, notifyListener);
        }
    }
    /**
     * Removes selected item from the list.
     */
    void removeSelectedTemplate() {
        // The bounds check uses templates, which is the same list object the adapter holds after a
        // load. The entry is removed before notifyItemRemoved is called with its old index. The selection is then
        // cleared without redrawing, but onSelectionCleared still reaches the host.
        if (templateAdapter != null && templateAdapter.getSelectedPosition() < templates.size()) {
            TemplateModel selectedItem = templates.get(templateAdapter.getSelectedPosition());
            if (selectedItem == null) return;
            templates.remove(selectedItem);
            templateAdapter.notifyItemRemoved(templateAdapter.getSelectedPosition());
            templateAdapter.clearSelection(false, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_projects, container, false);

        // Built over whatever templates holds now, which is empty until a load finishes. Its
        // thumbnail requests are routed to loadThumbnail.
        templateAdapter = new ProjectAdapter(templates, (position, template) -> loadThumbnail(position, template));
        if (hostCallback != null) {
            templateAdapter.setSelectionListener(hostCallback);
        }
        recyclerView = root.findViewById(R.id.project_list);
        emptyView = root.findViewById(R.id.empty_text);

        NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // requireNonNull and the cast make view creation fail fast if the list has no animator, or
        // an animator of another type.
        Objects.requireNonNull(itemAnimator).setSupportsChangeAnimations(true);
        recyclerView.setAdapter(templateAdapter);

        return root;
    }

    /**
     * Callable from any thread; the adapter update itself always runs on the main looper through
     * itemUpdateHandler.
     */
    synchronized void postItemUpdate(int position) {
        itemUpdateHandler.post(() -> notifyItemUpdated(position));
    }

    /**
     * Called from background threads. The list refresh goes through refreshHandler, and visibility
     * changes go through emptyView.post, so both end on the main thread. emptyView is used without
     * a null check; the load path reaches here only when the adapter exists, and onCreateView sets
     * both together.
     */
    synchronized void updateEmptyState() {
        refreshHandler.post(() -> notifyListChanged());
        if (templates.isEmpty()) {
            // The show checks the list again when it runs, so a show still waiting when a later
            // load fills the list does not cover it.
            emptyView.post(() -> {
                if (templates.isEmpty()) showEmptyView();
            });
        } else {
            // A hide is posted only when the view is currently VISIBLE. Example: after a load of 3
            // templates with the empty view already GONE, only the list refresh is posted.
            if (emptyView.getVisibility() != View.VISIBLE) return;
            emptyView.post(() -> hideEmptyView());
        }
    }

    @Override
    public void onResume() {
        // Clears the selection without redrawing but tells the host, then reloads off the main
        // thread. This is skipped until both the host and the adapter exist.
        if (hostCallback != null && templateAdapter != null) {
            clearAdapterSelection(false, true);
            new Thread(() -> reloadTemplates()).start();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
