package com.dormerex.flexassist.events.tasks.results;

import com.dormerex.flexassist.common.data.tasks.TaskResult;

/**
 * Task result that also carries the number of stored events.
 */
public class GetEventsCountResult extends TaskResult {
    private int count;

    public GetEventsCountResult(boolean isSuccess, String message, int count) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
