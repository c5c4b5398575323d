/*
 * Binds Template objects to project items and tracks a single selected position. An item without a
 * thumbnail asks the ThumbnailRequester for one and shows its container, or shows the placeholder
 * once the template is marked missing. With a thumbnail, the item shows either video or photo
 * details depending on the template's class. Clicks on the whole item or on its container change
 * selectedPosition and tell the host Listener whether this was a normal pick, a missing template,
 * an info request or a deselection.
 */
package com.teltavel.facefilter.previousproject;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltavel.facefilter.R;
import com.teltavel.facefilter.template.PhotoTemplate;
import com.teltavel.facefilter.template.TemplateModel;
import com.teltavel.facefilter.template.VideoTemplate;

import java.util.List;

import util.time.TimeFormatter;

/**
 * An adapter responsible for holding the information required
 * for drawing each item in the recycler view.
 */
public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> {
    /**
     * A interface that's responsible for calling host's methods
     * on various template item events.
     */
    interface Listener {
        void onTemplateInfoRequested(TemplateModel template);
        void onTemplateSelected(TemplateModel template);
        void onLockedTemplateClicked(TemplateModel template);
        /**
         * Sent on a deselecting click, and by clearSelection when notifyListener is true.
         */
        void onSelectionCleared();
    }

    /**
     * Called on each bind of an item that has neither a bitmap nor the missing mark.
     * ProjectsFragment answers by loading the file and posting an update, or by marking the
     * template missing.
     */
    interface ThumbnailRequester {
        void requestThumbnail(int position, TemplateModel template);
    }

    /**
     * A list containing the information data of the template objects.
     */
    private List<TemplateModel> templates;

    /**
     * The host's interface.
     */
    private Listener selectionListener = null;

    /**
     * May be null; binds then only show the container for items without a thumbnail.
     */
    private ThumbnailRequester thumbnailRequester;

    /**
     * The position of the selected template on the list.
     */
    private int selectedPosition = -1;
    /**
     * The selection before the latest item click, kept so that both the old and the new item get
     * passed to notifyItemChanged; -1 means none.
     */
    int previousPosition = -1;

    /**
     * Sets the {@link Listener} for this adapter.
     *
     * @param listener the listener.
     */
    public void setSelectionListener(ProjectAdapter.Listener listener) {
        selectionListener = listener;
    }

    /**
     * Clears selection from the UI.
     *
     * @param shouldNotify if true, notifies the UI. if not, performs the selection
     *                     clear witout notifying the UI.
     * @param notifyListener if true, callbacks to `listener`. If not, doesn't call.
     */
    void clearSelection(boolean shouldNotify, boolean notifyListener) {
        // notifyItemChanged is called for the old position only when something was selected and shouldNotify is
        // true; both indices are reset to -1 either way.
        if (selectedPosition != -1 && shouldNotify) notifyItemChanged(selectedPosition);
        selectedPosition = -1;
        previousPosition = -1;
        if (selectionListener != null && notifyListener) selectionListener.onSelectionCleared();
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * A selectedPosition of -1 means no selection and yields null.
     */
    public TemplateModel getSelectedTemplate() {
        if (selectedPosition != -1) {
            return templates.get(selectedPosition);
        }
        return null;
    }

    /**
     * Sets the list of template infos for this adapter.
     *
     * @param t The template list.
     */
    public void setTemplates(List<TemplateModel> t) {
        // Stores the reference and does not redraw; ProjectsFragment posts the refresh afterwards.
        templates = t;
    }

    /**
     * @return the number of items to be represented.
     */
    @Override
    public int getItemCount() {
        // templates must not be null here; the constructor and setTemplates store it as given.
        return templates.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ProjectAdapter.ProjectViewHolder holder, int position) {
        // Positions past the list and null entries leave the holder's views as they were.
        if (position >= templates.size()) return;
        TemplateModel template = templates.get(position);
        if (template == null) return;

        Bitmap bitmap = template.getThumbnail();

        if (bitmap == null) {
            // Without a thumbnail, either request it and show the container,
            // or, if it is missing, show the placeholder instead.
            View view;
            // Neither state shows the thumbnail or its details, so a reused holder drops what it
            // showed for its last item.
            holder.thumbnailView.setVisibility(View.INVISIBLE);
            holder.infoView.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.GONE);
            holder.secondsLabel.setVisibility(View.GONE);
            holder.videoLabel.setVisibility(View.GONE);
            holder.durationLabel.setVisibility(View.GONE);
            if (!template.isMissing()) {
                // Repeated on every bind until either the bitmap or the missing mark is set on the
                // template.
                if (thumbnailRequester != null) {
                    thumbnailRequester.requestThumbnail(position, template);
                }
                holder.placeholderView.setVisibility(View.GONE);
                holder.draftLabel.setVisibility(View.GONE);
                view = holder.containerView;
            } else {
                // Missing state: the container, the icons and the labels are hidden and the draft
                // label is shown.
                holder.containerView.setVisibility(View.GONE);
                holder.draftLabel.setVisibility(View.VISIBLE);
                view = holder.placeholderView;
            }
            // The chosen view becomes visible and the method returns, so none of the
            // thumbnail-state settings below are applied.
            view.setVisibility(View.VISIBLE);
            return;
        }
        // Every view that the earlier branches may have changed is reset here, because
        // RecyclerView reuses holders across items in different states.
        holder.containerView.setVisibility(View.GONE);
        holder.draftLabel.setVisibility(View.GONE);
        holder.placeholderView.setVisibility(View.GONE);
        holder.thumbnailView.setVisibility(View.VISIBLE);
        holder.thumbnailView.setImageBitmap(bitmap);
        holder.infoView.setVisibility(View.VISIBLE);
        holder.lockIcon.setVisibility(View.VISIBLE);
        holder.durationLabel.setVisibility(View.VISIBLE);
        holder.durationLabel.setText(String.valueOf(templates.get(position).getDuration()));
        // videoLabel's visibility drives the rest: editIcon copies it, while playIcon and
        // secondsLabel take the opposite. Example: for a VideoTemplate, videoLabel and editIcon
        // are VISIBLE, playIcon and secondsLabel are GONE, and the label gets formatTime of the
        // video duration.
        holder.videoLabel.setVisibility(template instanceof VideoTemplate? View.VISIBLE: View.GONE);
        holder.editIcon.setVisibility(holder.videoLabel.getVisibility());
        holder.playIcon.setVisibility(holder.videoLabel.getVisibility() == View.GONE? View.VISIBLE: View.GONE);
        holder.secondsLabel.setVisibility(holder.videoLabel.getVisibility() == View.GONE? View.VISIBLE: View.GONE);
        if (holder.videoLabel.getVisibility() == View.GONE) {
            // Every template that is not a VideoTemplate reaches this cast, so it relies on all
            // others being PhotoTemplate.
            holder.secondsLabel.setText(String.valueOf(((PhotoTemplate) template).getSeconds()));
        } else {
            // The duration is cast to int before formatting.
            holder.videoLabel.setText(TimeFormatter.formatTime((int) ((VideoTemplate) template).getVideoDuration()));
        }
    }

    @NonNull
    @Override
    public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_project, parent, false);
        itemView.setElevation(6.0f);
        return new ProjectViewHolder(itemView);
    }

    /**
     * templates must be non-null because getItemCount reads its size unguarded; thumbnailRequester
     * may be null.
     */
    public ProjectAdapter(@NonNull List<TemplateModel> templates, ThumbnailRequester thumbnailRequester) {
        this.thumbnailRequester = thumbnailRequester;
        this.templates = templates;
    }

    /**
     * A view holder for the template items in the adapter.
     */
    class ProjectViewHolder extends RecyclerView.ViewHolder {
        /**
         * We need this view to be able to detect info click event.
         */
        private final RelativeLayout containerView;

        /**
         * The view for the template thumbnail.
         */
        private final ImageView thumbnailView;

        /**
         * The placeholder view that will be visible when the
         * template's thumbnail image is missing.
         */
        private final View placeholderView;

        /**
         * The info view, visible once the thumbnail is shown.
         */
        private final View infoView;

        /**
         * The lock icon, visible once the thumbnail is shown.
         */
        private final ImageView lockIcon;

        /**
         * The label for the seconds number of the template.
         * <p>
         * Visible only if the item is not a video template.
         */
        private final TextView secondsLabel;

        /**
         * The play icon.
         * <p>
         * Visible only if the item is not a video template.
         */
        private final ImageView playIcon;

        /**
         * The label that represents a video item.
         * <p>
         * Visible only if the item is a video template.
         */
        private final TextView videoLabel;

        /**
         * The edit icon for video templates.
         * <p>
         * Visible only if the item is a video template.
         */
        private final ImageView editIcon;

        /**
         * The label that shows the duration of the template.
         * <p>
         * Visible once the thumbnail is shown.
         */
        private final TextView durationLabel;

        /**
         * The label shown when the template's thumbnail
         * is missing.
         */
        private final TextView draftLabel;

        /**
         * The container and the whole item get separate click listeners, so a tap on the container
         * goes to onInfoClicked and not to onItemClicked.
         */
        private ProjectViewHolder(View itemView) {
            super(itemView);
            lockIcon = itemView.findViewById(R.id.project_lock_icon);
            editIcon = itemView.findViewById(R.id.project_edit_icon);
            playIcon = itemView.findViewById(R.id.project_play_icon);
            secondsLabel = itemView.findViewById(R.id.project_seconds);
            infoView = itemView.findViewById(R.id.project_info);
            thumbnailView = itemView.findViewById(R.id.project_thumbnail);
            placeholderView = itemView.findViewById(R.id.project_placeholder);
            videoLabel = itemView.findViewById(R.id.project_video_label);
            durationLabel = itemView.findViewById(R.id.project_duration);
            draftLabel = itemView.findViewById(R.id.project_draft_label);
            containerView = itemView.findViewById(R.id.project_container);

            containerView.setOnClickListener(this::onInfoClicked);
            itemView.setOnClickListener(this::onItemClicked);
            thumbnailView.setClipToOutline(true);
        }

        /**
         * Called when the container view of an item is clicked.
         * Updates selection accordingly.
         */
        private void onInfoClicked(View view) {
            // Toggles selection like onItemClicked but reports onTemplateInfoRequested, leaves
            // previousPosition unchanged, and calls notifyDataSetChanged instead of per-position updates.
            int pos = getAdapterPosition();
            // If the item is already selected in the UI
            // Deselect it and notify the listener
            if (pos == selectedPosition) {
                selectedPosition = -1;
                if (selectionListener != null) selectionListener.onSelectionCleared();
            } else {
                selectedPosition = pos;
                // When the position is past the list, the callback is skipped but the position
                // still stays selected.
                if (selectionListener != null && templates.size() > selectedPosition)
                    selectionListener.onTemplateInfoRequested(templates.get(selectedPosition));
            }
            ProjectAdapter.this.notifyDataSetChanged();
        }

        private void onItemClicked(View view) {
            int pos = getAdapterPosition();
            // Saved before the change so both the old and the new item can be passed to notifyItemChanged
            // afterwards.
            previousPosition = selectedPosition;

            // If the item is already selected in the UI
            // Deselect it and notify the listener
            if (pos == selectedPosition) {
                selectedPosition = -1;
                if (selectionListener != null) selectionListener.onSelectionCleared();
            } else {
                selectedPosition = pos;
                if (selectionListener != null && templates.size() > selectedPosition) {
                    // A template marked missing, because its thumbnail file was not found, is
                    // reported as locked rather than as selected, yet it stays selected here.
                    if (templates.get(pos) != null && templates.get(pos).isMissing()) {
                        selectionListener.onLockedTemplateClicked(
                                templates.get(selectedPosition));
                    }
                    else
                    {
                        selectionListener.onTemplateSelected(
                                templates.get(selectedPosition));
                    }
                }
            }
            // Example: with 2 selected, tapping 5 sets previousPosition 2 and selectedPosition 5,
            // and notifyItemChanged is called for 2 then 5. Tapping 5 again sets previousPosition 5 and
            // selectedPosition -1, so only 5 is passed to notifyItemChanged.
            if(previousPosition != -1) ProjectAdapter.this.notifyItemChanged(previousPosition);
            if(selectedPosition != -1) ProjectAdapter.this.notifyItemChanged(selectedPosition);
        }
    }
}
