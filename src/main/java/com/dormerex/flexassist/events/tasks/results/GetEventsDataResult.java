/*
 * Carries the grouped event list that the GetEventsData command produces, alongside the success
 * flag and the message inherited from TaskResult.
 */
package com.dormerex.flexassist.events.tasks.results;

import com.dormerex.flexassist.common.data.models.EventGroup;
import com.dormerex.flexassist.common.data.tasks.TaskResult;

import java.util.ArrayList;

public class GetEventsDataResult extends TaskResult {
    private ArrayList<EventGroup> data;

    public GetEventsDataResult(boolean isSuccess, String message) {
        super(isSuccess, message);
    }

    /**
     * Assigns the inherited fields directly instead of calling the two-argument super constructor,
     * so TaskResult's no-argument constructor runs first.
     */
    public GetEventsDataResult(boolean isSuccess, String message, ArrayList<EventGroup> data) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.data = data;
    }

    public ArrayList<EventGroup> getData() {
        return data;
    }

    public void setData(ArrayList<EventGroup> data) {
        this.data = data;
    }
}
