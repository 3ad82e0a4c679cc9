package com.dormerex.cyberlib.async;

import android.os.AsyncTask;

/**
 * Base for the background tasks. Progress is reported as String messages. The result, a
 * cancellation and progress messages are handed to the callback on the UI thread. Subclasses
 * catch their own exceptions and report them inside their results, so this base never calls
 * the callback's onException.
 */
public abstract class AbstractAsyncTask<Params, Result> extends AsyncTask<Params, String, Result> {

    protected final IASyncTaskCallback listener;

    public AbstractAsyncTask(IASyncTaskCallback listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Result result) {
        listener.onComplete(result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        listener.progressUpdate(values);
    }
}
