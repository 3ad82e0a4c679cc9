package com.dormerex.flexassist.common.data.models.mapping;

import com.dormerex.flexassist.common.Constants;

/**
 * Display texts of one event type, read from the events mapping asset. The category is Normal
 * until the asset gives one.
 */
public class EventMap
{
    private String title;
    private String description;
    private String category;

    public EventMap(String title, String description)
    {
        this.title = title;
        this.description = description;
        this.category = Constants.CATEGORY_NORMAL;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
