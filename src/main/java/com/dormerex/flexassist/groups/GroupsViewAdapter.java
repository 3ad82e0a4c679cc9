/*
 * Binds each Group to a card_groups card showing a title, port and id text, a status icon and a
 * tag container. Clicks on the card body, the open button or the tag area all call
 * onGroupCardClick, and the view-events button calls onViewEventsButtonClick, both on the listener
 * given to the constructor. The group list is held by reference and can be swapped with setData.
 */
package com.dormerex.flexassist.groups;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.models.Group;

import java.util.ArrayList;

public class GroupsViewAdapter extends RecyclerView.Adapter<GroupsViewAdapter.GroupsViewHolder> {

    /**
     * May be null; getItemCount then reports zero cards.
     */
    private ArrayList<Group> data;
    private final OnItemClickListener mListener;
    private final Context context;

    public GroupsViewAdapter(ArrayList<Group> data, OnItemClickListener listener, Context context) {
        this.data = data;
        mListener = listener;
        this.context = context;
    }

    public static class GroupsViewHolder extends RecyclerView.ViewHolder {

        private final View cardView;
        private final ImageView imageView;
        private final TextView titleView;
        private final TextView idView;
        private TagContainerLayout tagContainerDetails;
        private final Button viewEventsBtn;
        private final Button openBtn;


        /**
         * Looks up the child views once per holder; RecyclerView reuses the holder and its views
         * for other positions.
         */
        public GroupsViewHolder (View cardView) {
            super(cardView);
            this.cardView = cardView;
            imageView = cardView.findViewById(R.id.image_groups);
            titleView = cardView.findViewById(R.id.groups_card_title_view);
            idView = cardView.findViewById(R.id.groups_card_id_view);
            tagContainerDetails = cardView.findViewById(R.id.tag_container_details);
            viewEventsBtn = cardView.findViewById(R.id.groups_card_view_events_btn);
            openBtn = cardView.findViewById(R.id.groups_card_open_btn);
        }

        public void bind(final Group item, final OnItemClickListener listener, Context context) {
            String doorName;
            // The door name comes from DOOR_NAME_MAP keyed by group id; a group with no entry gets
            // an empty name.
            if(Constants.DOOR_NAME_MAP.containsKey(item.getId()))
                doorName = Constants.DOOR_NAME_MAP.get(item.getId());
            else
                doorName = "";

            // A group's own name takes precedence over the mapped door name, and the chosen text
            // goes through FlexAssistUtilities.ellipsize with a limit of 18.
            titleView.setText(FlexAssistUtilities.ellipsize((item.hasName() ? item.getName() : doorName),18));
            // The null check also covers a map entry whose value is null. With no door name, only
            // the ID line is shown; otherwise the Port line and the ID line are joined into one
            // text.
            if(doorName == null || doorName.equalsIgnoreCase("")) {
                idView.setText(FlexAssistUtilities.createDetailsText("ID: ", item.getId()));
            } else {
                CharSequence finalText = TextUtils.concat(FlexAssistUtilities.createDetailsText("Port: ", doorName), FlexAssistUtilities.createDetailsText("ID: ", item.getId()));
                idView.setText(finalText);
            }

            // System groups always get the settings icon whatever their door status, and only door
            // icons get the layout listener.
            if(item.isSystemGroup()) {
                imageView.setImageResource(R.drawable.icon_settings_1);
            } else {
                int doorIconId = R.drawable.icon_door;

                // Any status not listed keeps icon_door. Unknown and illegal share the illegal
                // icon, and open and left-open share the open icon. The case labels must be
                // compile-time constants.
                switch (item.getDoorStatus()) {
                    case Constants.DOOR_STATUS_UNKNOWN:
                        doorIconId = R.drawable.icon_door_illegal;
                        break;
                    case Constants.DOOR_STATUS_OPEN:
                    case Constants.DOOR_STATUS_LEFT_OPEN:
                        doorIconId = R.drawable.icon_door_open;
                        break;
                    case Constants.DOOR_STATUS_ILLEGAL:
                        doorIconId = R.drawable.icon_door_illegal;
                        break;
                }
                imageView.setImageResource(doorIconId);
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(FlexAssistUtilities.getOnGlobalLayoutListener(imageView));
            }

            FlexAssistUtilities.setupGroupTagContainerDetails(item, tagContainerDetails);
            tagContainerDetails.getViewTreeObserver().addOnGlobalLayoutListener(FlexAssistUtilities.getOnGlobalLayoutListener(tagContainerDetails));

            cardView.setBackgroundResource(R.drawable.background_card_groups);
            // The listeners are set in bind rather than in the constructor because holders are
            // recycled; each bind replaces the previous listener so it captures the item now
            // shown.
            viewEventsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onViewEventsButtonClick(item);
                }
            });

            openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGroupCardClick(item);
                }
            });

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGroupCardClick(item);
                }
            });

            // The tag area gets a touch listener so that touches on the tags also open the group.
            tagContainerDetails.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    listener.onGroupCardClick(item);
                    // Consuming the event stops it from reaching the card's own click listener.
                    return true; //We return a true to indicate that we have handled this touch event
                }
            });

        }
    }

    @Override
    public GroupsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_groups, parent, false);
        return new GroupsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GroupsViewHolder holder, int position) {
        // The position indexes straight into data, so data must hold at least getItemCount
        // entries.
        holder.bind(data.get(position), mListener, context);
    }

    @Override
    public int getItemCount() {
        if(data == null)
            return 0;
        return data.size();
    }

    /**
     * Does not notify the RecyclerView; callers must call notifyDataSetChanged themselves for the
     * new list to appear.
     */
    public void setData(ArrayList<Group> data) {
        this.data = data;
    }

    public ArrayList<Group> getData() {
        return data;
    }

    public interface OnItemClickListener {
        void onGroupCardClick(Group item);
        void onViewEventsButtonClick(Group item);
    }

}
