/*
 * Runs a NotebookAsyncTask with the GetSettings action for the given params, handing the caller's
 * callback to the task unchanged.
 */
package com.dormerex.cyberlib.notebook;

import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.async.NotebookAsyncTask;
import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.cyberlib.models.NotebookParams;

public class NotebookUtil {
    public static void getNotebookSettings(NotebookParams params, IASyncTaskCallback listener) {
        NotebookAsyncTask task = new NotebookAsyncTask(params, listener);
        task.execute(TaskActionTypes.GetSettings);
    }
}
