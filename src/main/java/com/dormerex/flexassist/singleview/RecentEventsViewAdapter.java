/*
 * Shows a module group's recent events as RecyclerView cards, where one special row acts as a
 * "view all" link instead of an event. onBindViewHolder passes the event at the position, the
 * adapter's groupId, the listener and the context into the holder's bind. bind picks one of two
 * renderings by comparing the event title with Constants.VIEW_ALL_EVENTS: the link row calls
 * onViewAllEventsClick(groupId), and every other row calls onItemClick(event). Because holders are
 * recycled, each branch resets the title style, the details text and the simulated tag, so no
 * styling carries over from the other branch.
 */
package com.dormerex.flexassist.singleview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.models.Event;

import java.util.ArrayList;

public class RecentEventsViewAdapter extends RecyclerView.Adapter<RecentEventsViewAdapter.RecentEventsViewHolder> {
    /**
     * Events data.
     */
    private final ArrayList<Event> data;

    /**
     * Most recent events group.
     */
    private final int groupId;

    /**
     * On item click listener, view and context.
     */
    private final OnItemClickListener mListener;
    /**
     * Kept from the constructor; only the context is handed on to bind, where it is used to load
     * string resources.
     */
    private final View rootView;
    private final Context context;

    /**
     * Constructor.
     *
     * @param data     Data for the recycler view.
     * @param groupId  Most recent events group.
     * @param listener On item click listener.
     * @param rootView Parent view.
     * @param context  Context.
     */
    public RecentEventsViewAdapter(ArrayList<Event> data, int groupId, OnItemClickListener listener, View rootView, Context context) {
        this.data = data;
        // The same groupId is passed to every bind and is reported back only when the view-all row
        // is tapped.
        this.groupId = groupId;
        this.mListener = listener;
        this.rootView = rootView;
        this.context = context;
    }

    @Override
    public RecentEventsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_recent_events, parent, false);

        return new RecentEventsViewHolder(view);
    }

    /**
     * The lint suppression only silences a warning; all text is set inside the holder's bind.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecentEventsViewHolder holder, int position) {
        Event item = data.get(position);

        // The groupId goes to every row, but only the view-all row uses it.
        holder.bind(item, groupId, mListener, context);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Interface for recycler view item clicks.
     */
    public interface OnItemClickListener {
        void onItemClick(Event event);

        /**
         * Receives the adapter's groupId rather than an event, so the receiver knows which group's
         * full list to open.
         */
        void onViewAllEventsClick(int groupId);
    }

    /**
     * Class for each Recent Event card item.
     */
    public static class RecentEventsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Card view.
         */
        private final View cardView;

        /**
         * Icon view on the card.
         */
        private final ImageView imageViewIcon;

        /**
         * Title view on the card.
         */
        private final TextView titleView;

        /**
         * Details view on the card.
         */
        private final TextView detailsView;

        /**
         * Simulated text tag view on the card.
         */
        private final TextView simulatedRecentEventTagView;

        /**
         * Event.
         */
        private Event event;

        /**
         * Constructor.
         *
         * @param itemView Card view.
         */
        public RecentEventsViewHolder(View itemView) {
            super(itemView);

            cardView = itemView;

            imageViewIcon = itemView.findViewById(R.id.recent_events_card_icon);
            titleView = itemView.findViewById(R.id.recent_events_title_view);
            detailsView = itemView.findViewById(R.id.recent_events_details_view);
            // The small tag shown only for simulated events.
            simulatedRecentEventTagView = itemView.findViewById(R.id.simulated_recent_event_tag_view);
        }

        /**
         * Binds all data to card view.
         *
         * @param event    Event
         * @param groupId  Most recent event group id.
         * @param listener Recycler view on item click listener.
         * @param context  Context, for getting string resources.
         */
        @SuppressLint("SetTextI18n")
        public void bind(Event event, final int groupId, final OnItemClickListener listener, Context context) {
            // Keeps the most recently bound event on the holder.
            this.event = event;

            // A row whose title equals the VIEW_ALL_EVENTS constant is drawn as a centered, bold
            // link instead of an event.
            if (event.getTitle().equals(Constants.VIEW_ALL_EVENTS)) {
                imageViewIcon.setImageResource(R.drawable.icon_event_1);
                titleView.setText(event.getTitle());
                // Bold and centered here; the event branch resets both, because a recycled holder
                // may switch between branches.
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardView.getResources().getDimension(R.dimen.small));
                simulatedRecentEventTagView.setVisibility(View.GONE);
                // Clears any time-ago text left over from an event that this holder showed
                // earlier.
                detailsView.setText("");
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onViewAllEventsClick(groupId);
                    }
                });
            } else {
                int eventType = event.getType();

                // Type 1 events get the unassigned input change texts
                if (eventType == Constants.UNASSIGNED_INPUT_CHANGE_EVENT_TYPE) {
                    // This changes the Event object held in the adapter's list, so the replaced
                    // title and description persist for later binds and for the click listener. It
                    // also runs before ellipsize, so the replacement text is what gets truncated.
                    event.setTitle(context.getString(R.string.unassigned_input_change_title));
                    event.setDescription(context.getString(R.string.unassigned_input_change_description));
                }

                imageViewIcon.setImageResource(FlexAssistUtilities.getDrawableFromEventType(eventType));
                // Limits the title to the single-view maximum before it is styled.
                String title = FlexAssistUtilities.ellipsize(event.getTitle(), Constants.MAX_TRUNCATE_TITLE_EVENT_LENGTH_SINGLE_VIEW);

                // String switches compare with equals, so matching is case-sensitive: "warning"
                // falls to the default branch. A null category would throw NullPointerException.
                switch (event.getCategory()) {
                    case "Warning":
                        titleView.setText(FlexAssistUtilities.createDetailsText("", title, "Warning", false));
                        break;

                    case "Success":
                        titleView.setText(FlexAssistUtilities.createDetailsText("", title, "Success", false));
                        break;

                    case "Error":
                        titleView.setText(FlexAssistUtilities.createDetailsText("", title, "Error", false));
                        break;

                    default:
                        titleView.setText(title);
                        break;
                }

                // Undoes the bold, centered styling a recycled holder may still carry from the
                // view-all row.
                titleView.setTypeface(null, Typeface.NORMAL);
                titleView.setGravity(Gravity.NO_GRAVITY);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardView.getResources().getDimension(R.dimen.small));
                detailsView.setText(event.getTimeAgo());

                // Each path sets the tag's visibility, so a recycled holder never shows a stale
                // "Sim" tag.
                if (event.getIsSimulated()) {
                    simulatedRecentEventTagView.setVisibility(View.VISIBLE);
                    simulatedRecentEventTagView.setText("Sim");
                } else {
                    simulatedRecentEventTagView.setVisibility(View.GONE);
                }

                // Captures this bind's event, so the listener receives the event currently shown,
                // including any replaced title.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(event);
                    }
                });
            }
        }
    }
}
