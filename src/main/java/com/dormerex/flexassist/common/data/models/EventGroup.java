/*
 * Expandable list group of events. It keeps its own title and the same list reference it passes to
 * ExpandableGroup, so addEvent changes the list that the superclass and the caller see.
 */
package com.dormerex.flexassist.common.data.models;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;

public class EventGroup extends ExpandableGroup<Event>
{
    private String title;
    private int groupId;
    private final ArrayList<Event> items;

    public EventGroup(int groupId, String title, ArrayList<Event> items)
    {
        super(title, items);
        this.groupId = groupId;
        this.title = title;
        this.items = items;
    }

    public void addEvent(Event event)
    {
        items.add(event);
    }

    @Override
    public ArrayList<Event> getItems() {
        return items;
    }

    /**
     * Linear scan that returns null for an empty group. A strict less-than keeps the earliest of
     * equal times: for times 5, 9, 9 it returns index 1.
     */
    public Event getMostRecentEvent()
    {
        if (items.size() == 0)
            return null;

        int mostRecentIndex = 0;

        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(mostRecentIndex).getTimeInMs() < items.get(i).getTimeInMs())
                mostRecentIndex = i;
        }

        return items.get(mostRecentIndex);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
