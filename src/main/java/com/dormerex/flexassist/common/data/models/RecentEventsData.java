package com.dormerex.flexassist.common.data.models;

import android.content.Context;

import com.dormerex.flexassist.common.data.models.mapping.EventMap;
import com.dormerex.flexassist.events.tasks.results.GetEventsDataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Fills in the display text of a group's recent events, by EventsData's rules over this one list.
 */
public class RecentEventsData
{
    private ArrayList<Event> data;

    public RecentEventsData(ArrayList<Event> events, HashMap<Integer, EventMap> map, Context context)
    {
        // Holds the caller's own list, so EventsData's edits change those Event objects in place.
        this.data = events;
        new EventsData(new GetEventsDataResult(true, "",
                new ArrayList<>(Collections.singletonList(new EventGroup(0, "", events)))), map, context);
    }

    /**
     * Returns the list given to the constructor, not a copy.
     */
    public ArrayList<Event> getData() {
        return data;
    }
}
