/*
 * Carries a task outcome's success flag and message from TaskResult plus a SystemData payload,
 * which stays null unless supplied.
 */
package com.dormerex.flexassist.system.tasks.results;

import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.tasks.TaskResult;

public class GetSystemDataResult extends TaskResult {
    private SystemData data;

    public GetSystemDataResult(boolean isSuccess, String message) {
        super(isSuccess, message);
    }
    /**
     * Assigns the inherited fields directly, after TaskResult's no-argument constructor runs
     * implicitly.
     */
    public GetSystemDataResult(boolean isSuccess, String message, SystemData data) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.data = data;
    }
    public SystemData getData() {
        return data;
    }
    public void setData(SystemData data) {
        this.data = data;
    }

}
