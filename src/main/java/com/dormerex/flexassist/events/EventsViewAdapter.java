/*
 * Renders EventGroup items as expandable group cards and Event items as child cards inside them.
 * Each group holder tracks its own collapsed flag, switches the arrow text, runs the card's
 * background transition and reports an expansion to the listener. Each child holder sets an icon,
 * a truncated title, a simulated tag, a time-ago date and a tint chosen by category, and opens a
 * dialog with the event's details when tapped. The listener and context are static, so the static
 * nested holders can reach them, and the most recently built adapter's values apply to every
 * holder. Both bind methods cast their groups to EventGroup, so every group passed in must be one.
 */
package com.dormerex.flexassist.events;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.EventGroup;

import java.util.ArrayList;

public class EventsViewAdapter extends ExpandableRecyclerViewAdapter<EventsViewAdapter.EventsGroupViewHolder, EventsViewAdapter.EventsViewHolder> {

    /**
     * Static so the static holder classes can use them; each constructor call overwrites them for
     * all holders.
     */
    private static OnItemClickListener mListener;
    private static Context context;

    public EventsViewAdapter(ArrayList<? extends ExpandableGroup> groups, Context context, OnItemClickListener listener) {
        super(groups);
        this.context = context;
        this.mListener = listener;
    }

    /** RECYCLER: Creates View for the Group **/
    @Override
    public EventsGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_events_group, parent, false);
        return new EventsGroupViewHolder(view);
    }

    /** RECYCLER: Creates View for the Child **/
    @Override
    public EventsViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_event, parent, false);
        return new EventsViewHolder(view);
    }

    /** RECYCLER: Binds View Holder for the Event **/
    @Override
    public void onBindChildViewHolder(EventsViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // childIndex is the event's position inside its group, not the flat position in the list.
        Event event = ((EventGroup) group).getItems().get(childIndex);
        holder.bind(event);
    }

    /** RECYCLER: Binds View Holder for the Group **/
    @Override
    public void onBindGroupViewHolder(EventsGroupViewHolder holder, int flatPosition, ExpandableGroup group) {
        EventGroup eventGroup = ((EventGroup) group);

        holder.bind(eventGroup);
        // Holders are reused, so a holder left expanded by another group is reset to the collapsed
        // arrow and background; collapse does nothing if it is already collapsed.
        holder.collapse();
    }

    public interface OnItemClickListener {
        /**
         * Receives the id of a group each time that group's holder switches from collapsed to
         * expanded.
         */
        void onGroupExpandedChange(int groupId);
    }

    /** EventsViewHolder: Defines interaction of Child Event Items **/
    public static class EventsViewHolder extends ChildViewHolder {

        private final View cardView;
        private final ImageView imageViewIcon;
        private final TextView textViewTitle;
        private final TextView textViewDate;
        private final TextView textViewSimulatedEvent;

        public EventsViewHolder(View cardView) {
            super(cardView);

            this.cardView = cardView;
            imageViewIcon = cardView.findViewById(R.id.events_card_icon);
            textViewTitle = cardView.findViewById(R.id.events_card_title_view);
            textViewDate = cardView.findViewById(R.id.events_card_date_view);
            textViewSimulatedEvent = cardView.findViewById(R.id.simulated_event_tag_view);
        }

        public void bind(Event event) {
            imageViewIcon.setImageResource(FlexAssistUtilities.getDrawableFromEventType(event.getType()));

            final String title = event.getTitle();
            // Only the displayed title is shortened; the dialog below uses the full title.
            final String titleEllipsized = FlexAssistUtilities.ellipsize(title, Constants.MAX_TRUNCATE_TITLE_EVENT_LENGTH_EVENTS);
            textViewTitle.setText(titleEllipsized);

            // Label to show if this event is a simulated event
            if (event.getIsSimulated()) {
                // Visibility is set in both branches because a reused card may still show the tag
                // from an earlier event.
                textViewSimulatedEvent.setVisibility(View.VISIBLE);
                textViewSimulatedEvent.setText(R.string.simulated_text);
            }
            else textViewSimulatedEvent.setVisibility(View.GONE);
            final String timeAgo = event.getTimeAgo();
            textViewDate.setText(timeAgo);

            // Set background of card
            cardView.setBackgroundResource(R.drawable.background_card_event);
            // Success, Warning and Error select a tint; any other category clears it with null so
            // a reused card loses its earlier color. For example, a "Normal" event whose details
            // contain "error" is tinted as Error.
            final String category = getCategory(event);
            if (category.equals("Success"))
                cardView.setBackgroundTintList(context.getResources().getColorStateList(R.color.success));
            else if (category.equals("Warning"))
                cardView.setBackgroundTintList(context.getResources().getColorStateList(R.color.warning));
            else if (category.equals("Error"))
                cardView.setBackgroundTintList(context.getResources().getColorStateList(R.color.error));
            else cardView.setBackgroundTintList(null);

            // Set Click Listener to Display Event
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is built at click time from the event captured when the card was
                    // bound.
                    final CharSequence message = FlexAssistUtilities.buildEventDialogMessage(event);
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(title)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The empty handler only gives the dialog a button; the dialog
                                // closes itself when it is pressed.
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        /**
         * Raises a "Normal" event to "Error" when its details contain the lowercase word "error";
         * contains is case-sensitive, so "Error" in the details does not match. Any other category
         * is returned unchanged.
         */
        private String getCategory(Event event) {
            final String category = event.getCategory();
            if (category.equals("Normal")) { // Allow for "Error" to still be display if color is required
                if (event.getDetails().contains("error"))
                    return "Error";
            }
            return category;
        }

    } // END OF CLASS

    /** EventsGroupViewHolder Defines interaction of Group Event Items **/
    public static class EventsGroupViewHolder extends GroupViewHolder {

        private final View cardView;
        private final ImageView imageView;
        private final TextView textViewTitle;
        private final TextView textViewDetails;
        private final TextView textViewExpandIcon;
        private final TransitionDrawable transition;
        /**
         * Tracks the arrow and transition state so each transition runs only once per change and
         * is never repeated on an already expanded or collapsed card.
         */
        private boolean isCollapsed;
        private EventGroup item;

        public EventsGroupViewHolder(View cardView) {
            super(cardView);
            this.cardView = cardView;
            textViewTitle = cardView.findViewById(R.id.events_group_card_title_view);
            imageView = cardView.findViewById(R.id.image_groups);
            textViewDetails = cardView.findViewById(R.id.events_group_card_details_view);
            textViewExpandIcon = cardView.findViewById(R.id.events_group_card_expand_icon_view);
            // The inflated card's background must be a TransitionDrawable, or this cast throws.
            transition = (TransitionDrawable) cardView.getBackground();

            textViewExpandIcon.setText(R.string.expand_down);
            isCollapsed = true;
        }

        public void bind(EventGroup group) {
            item = group;

            final int totalEvents = group.getItems().size();
            int groupId = group.getGroupId();

            // The details line joins the most recent event's time-ago text with the group's event
            // count.
            final SpannableStringBuilder mostRecentText = FlexAssistUtilities.createDetailsText("Most Recent: ", group.getMostRecentEvent().getTimeAgo());
            final SpannableStringBuilder totalEventsText = FlexAssistUtilities.createDetailsText("Total Events: ", totalEvents);
            textViewDetails.setText(TextUtils.concat(mostRecentText, totalEventsText));

            // The system-inputs group gets a fixed title and settings icon; other groups show
            // their own title.
            if (groupId == Constants.ID_SYSTEM_INPUTS) {
                textViewTitle.setText(R.string.system_events_title);
                imageView.setImageResource(R.drawable.icon_settings_1);
            } else {
                textViewTitle.setText(group.getTitle());
                imageView.setImageResource(R.drawable.icon_event_1);
            }
        }

        @Override
        public void expand() {
            // Because of this guard, the forward transition, the listener call and the appended
            // text happen once per change from collapsed to expanded.
            if (isCollapsed) {
                textViewExpandIcon.setText(R.string.expand_up);
                transition.startTransition(250);
                isCollapsed = false;

                // Notify Fragment that this group has expanded
                mListener.onGroupExpandedChange(item.getGroupId());

                // Add additional details for this group
                final SpannableStringBuilder monitoringGroupInfo = FlexAssistUtilities.createDetailsText("", "* Monitoring Group *", "Blue");
                // Appends to the text bind set, so after a rebind the marker appears only once,
                // when the group is expanded again.
                textViewDetails.setText(TextUtils.concat(textViewDetails.getText(), monitoringGroupInfo));
            }
        }

        @Override
        public void collapse() {
            if (!isCollapsed) {
                textViewExpandIcon.setText(R.string.expand_down);
                // Reverses the 250 ms transition back to the card's first background layer.
                transition.reverseTransition(250);
                isCollapsed = true;
            }
        }

    } // END OF CLASS
}
