package com.dormerex.flexassist.common.data.tasks;

import com.dormerex.cyberlib.async.IASyncTaskCallback;

// Default implementations for the various IASyncTaskCallback methods

public abstract class TaskCallback<T> implements IASyncTaskCallback<T> {

	/**
	 * Only onComplete must be implemented. Cancellation, exceptions and progress updates are
	 * ignored unless a subclass overrides them.
	 */
	@Override
	public abstract void onComplete(T data);

	@Override
	public void onCancelled() {
	}

	@Override
	public void onException(Exception e) {

	}

	@Override
	public void progressUpdate(int downloaded, int total) {
		// Providing no default action
	}

	@Override
	public void progressUpdate(String... messages) {
		// Providing no default action
	}
}
