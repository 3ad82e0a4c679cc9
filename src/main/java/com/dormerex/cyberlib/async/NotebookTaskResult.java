package com.dormerex.cyberlib.async;

/**
 * Task outcome that also carries the parsed NotebookResult. The five-argument constructor leaves
 * that result null. The error flag given is stored as its opposite, success.
 */
public class NotebookTaskResult extends AbstractTaskResult {
	public enum ResultTypes { GET_NOTES }
	private ResultTypes mResultType;
	private NotebookResult mResult;

	public NotebookTaskResult(TaskActionTypes actionType, boolean error, SyncErrors reason, String msgCode, String description) {
		super(actionType, !error, reason, msgCode, description);
	}
	
	public NotebookTaskResult(TaskActionTypes actionType, boolean error, SyncErrors reason, String msgCode, String description, NotebookResult result) {
		super(actionType, !error, reason, msgCode, description);
		setResult(result);
	}

	public void setResult(NotebookResult result) {
		mResult = result;
	}
	
	public NotebookResult getResult() {
		return mResult;
	}
}
