package com.dormerex.flexassist.common.data.tasks;

/**
 * Outcome of a background task: whether it succeeded and a message to show. Subclasses in other
 * packages set the two fields directly.
 */
public class TaskResult {
    protected boolean isSuccess;
    protected String message;

    public TaskResult() {
    }

    public TaskResult(boolean isSuccess, String message) {
        this.isSuccess = isSuccess;
        this.message = message;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
