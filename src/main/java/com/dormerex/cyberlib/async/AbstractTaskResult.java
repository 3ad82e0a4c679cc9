/*
 * Holds the outcome of a background task: which action ran, a success flag, a SyncErrors value,
 * and a main and a secondary error message, all readable through getters and replaceable through
 * setters.
 */
package com.dormerex.cyberlib.async;

public class AbstractTaskResult {

    protected TaskActionTypes mTaskType;
    /**
     * Stored exactly as given; the class does not derive it from mSyncError or the messages.
     */
    protected boolean mSuccess;
    protected SyncErrors mSyncError;
    protected String mErrorMsg;
    protected String mSubErrorMsg;

    /**
     * Every field is set here, and none is checked for null, so a result can be built and later
     * adjusted field by field.
     */
    public AbstractTaskResult(TaskActionTypes taskType, boolean success, SyncErrors syncError, String errorMsg, String subErrorMsg) {
        mTaskType = taskType;
        mSuccess = success;
        mSyncError = syncError;
        mErrorMsg = errorMsg;
        mSubErrorMsg = subErrorMsg;
    }

    public TaskActionTypes getActionType() {
        return mTaskType;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public SyncErrors getError() {
        return mSyncError;
    }

    public String getErrorMessage() {
        return mErrorMsg;
    }

    public String getSubErrorMessage() {
        return mSubErrorMsg;
    }

    public void setTaskType(TaskActionTypes taskType) {
        mTaskType = taskType;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public void setError(SyncErrors error) {
        mSyncError = error;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMsg = errorMessage;
    }

    public void setSubErrorMessage(String subErrorMessage) {
        mSubErrorMsg = subErrorMessage;
    }
}
