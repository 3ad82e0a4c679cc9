package com.dormerex.flexassist.settings.tasks.results;

import com.dormerex.flexassist.common.data.tasks.TaskResult;

/**
 * Result for downloading the controller's config file.
 */
public class ConfigDownloadResult extends TaskResult {
    /**
     * Returned result code, 0 when none was given.
     */
    private int code = 0;

    /**
     * Config file bytes, null when none were downloaded.
     */
    private byte[] data;

    /**
     * Constructor.
     *
     * @param isSuccess True if success, else false.
     * @param message   Message to show as a result.
     */
    public ConfigDownloadResult(boolean isSuccess, String message) {
        super(isSuccess, message);
    }

    /**
     * Constructor.
     *
     * @param isSuccess True if success, else false.
     * @param code      Returned code.
     * @param message   Message to show as a result.
     * @param data      Config file bytes.
     */
    public ConfigDownloadResult(boolean isSuccess, int code, String message, byte[] data) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.code = code;
        this.data = data;
    }

    /**
     * Gets the config file bytes.
     *
     * @return Config file bytes.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Gets the returned code.
     *
     * @return Returned code.
     */
    public int getCode() {
        return code;
    }
}
