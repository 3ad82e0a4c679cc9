package com.dormerex.cyberlib.async;

/**
 * Receives the outcome of a background task on the UI thread: the result, a cancellation, an
 * exception, or progress (as counts or as messages).
 */
public interface IASyncTaskCallback<T> {

    void onComplete(T result);

    void onCancelled();

    void onException(Exception e);

    void progressUpdate(int done, int total);

    void progressUpdate(String... messages);
}
