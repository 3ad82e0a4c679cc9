package com.dormerex.flexassist.common.data.models;

import android.content.Context;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.models.mapping.EventMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fills in the display text of a group's recent events, by the same rules as EventsData.
 */
public class RecentEventsData
{
    private ArrayList<Event> data;

    public RecentEventsData(ArrayList<Event> events, HashMap<Integer, EventMap> map, Context context)
    {
        // Holds the caller's own list, so the edits below change those Event objects in place.
        this.data = events;

        for (int i = 0; i < this.data.size(); i++)
        {
            Event event = this.data.get(i);
            int type = event.getType();

            // A mapped type replaces only description and category; the stored title is kept.
            if (map.containsKey(type)) {
                EventMap eventMap = map.get(type);
                event.setDescription(eventMap.getDescription());
                event.setCategory(eventMap.getCategory());
            }
            else if (type == 1) {
                event.setTitle(context.getApplicationContext().getString(R.string.unassigned_input_change_title));
                event.setDescription(context.getApplicationContext().getString(R.string.unassigned_input_change_description));
            }
            else {
                event.setTitle(context.getApplicationContext().getString(R.string.unrecognized_event_title, type));
                event.setDescription(context.getApplicationContext().getString(R.string.unrecognized_event_description, type));
            }
        }
    }

    /**
     * Returns the list given to the constructor, not a copy.
     */
    public ArrayList<Event> getData() {
        return data;
    }
}
