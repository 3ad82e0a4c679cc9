/*
 * Takes the event groups from a GetEventsDataResult and labels each event in place from a map
 * keyed by event type, falling back to string resources for unknown types. It also counts groups
 * and events and checks whether a given group has any events.
 */
package com.dormerex.flexassist.common.data.models;

import android.content.Context;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.data.models.mapping.EventMap;
import com.dormerex.flexassist.events.tasks.results.GetEventsDataResult;

import java.util.ArrayList;
import java.util.HashMap;

public class EventsData
{
    private ArrayList<EventGroup> data;

    public EventsData(GetEventsDataResult result, HashMap<Integer, EventMap> map, Context context)
    {
        // The list is taken by reference, so the labels set below also change the events held by
        // the result.
        this.data = result.getData();

        for (int x = 0; x < this.data.size(); x++)
        {
            ArrayList<Event> events = this.data.get(x).getItems();
            for (int i = 0; i < events.size(); i++)
            {
                Event event = events.get(i);
                int type = event.getType();

                // A mapped type takes its description and category from the map and keeps its
                // current title.
                if (map.containsKey(type)) {
                    EventMap eventMap = map.get(type);
                    event.setDescription(eventMap.getDescription());
                    event.setCategory(eventMap.getCategory());
                }
                else {
                    // The unassigned-input type gets fixed resource text; any other unmapped type
                    // gets text formatted with its type number, so a type of 42 shows 42 in both
                    // title and description.
                    if (type == Constants.UNASSIGNED_INPUT_CHANGE_EVENT_TYPE) {
                        event.setTitle(context.getApplicationContext().getString(R.string.unassigned_input_change_title));
                        event.setDescription(context.getApplicationContext().getString(R.string.unassigned_input_change_description));
                    }
                    else {
                        event.setTitle(context.getApplicationContext().getString(R.string.unrecognized_event_title, type));
                        event.setDescription(context.getApplicationContext().getString(R.string.unrecognized_event_description, type));
                    }
                }

            }
        }
    }

    public ArrayList<EventGroup> getData() {
        return data;
    }

    public void setData(ArrayList<EventGroup> data) {
        this.data = data;
    }

    public int getTotalEventGroups() {
        return this.data.size();
    }

    public int getTotalEvents()
    {
        int total = 0;

        for (int i = 0; i < data.size(); i++)
            total += data.get(i).getItems().size();

        return total;
    }

    /**
     * Only the first group whose id matches decides the answer; if no group matches, the result is
     * false.
     */
    public boolean groupHasEvents(int groupId)
    {
        for (int i = 0; i < data.size(); i++)
        {
            if (groupId == data.get(i).getGroupId())
            {
                if (data.get(i).getItems().size() > 0)
                    return true;

                return false;
            }
        }
        // Group not found.
        return false;
    }
}
