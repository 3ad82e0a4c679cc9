package com.dormerex.flexassist.settings.tasks.results;

import com.dormerex.flexassist.common.data.tasks.TaskResult;

/**
 * Result for downloading firmware.
 */
public class FirmwareDownloadResult extends TaskResult {
    /**
     * Returned result code.
     */
    private int code = 0;

    /**
     * Downloaded firmware files.
     */
    private byte[] coreFirmware, sysFirmware, vpagentFirmware;

    /**
     * Constructor.
     *
     * @param isSuccess True if success, else false.
     * @param message   Message to show as a result.
     */
    public FirmwareDownloadResult(boolean isSuccess, String message) {
        // The result code stays 0 when this constructor is used.
        super(isSuccess, message);
    }

    /**
     * Constructor.
     *
     * @param isSuccess True if success, else false.
     * @param code      Returned code.
     * @param message   Message to show as a result.
     */
    public FirmwareDownloadResult(boolean isSuccess, int code, String message) {
        // Assigns the inherited fields directly rather than calling super(isSuccess, message), so
        // TaskResult must offer an accessible no-arg constructor and visible isSuccess and message
        // fields.
        this.isSuccess = isSuccess;
        this.message = message;
        this.code = code;
    }

    /**
     * Gets the core firmware file.
     *
     * @return Core firmware file.
     */
    public byte[] getCoreFirmware() {
        // Returns the stored array itself, not a copy, and null until a setter has run.
        return coreFirmware;
    }

    /**
     * Sets the core firmware file.
     *
     * @param coreFirmware Core firmware file.
     */
    public void setCoreFirmware(byte[] coreFirmware) {
        // Keeps the caller's array reference, so later changes to that array show through here.
        this.coreFirmware = coreFirmware;
    }

    /**
     * Gets the sys firmware file.
     *
     * @return Sys firmware file.
     */
    public byte[] getSysFirmware() {
        return sysFirmware;
    }

    /**
     * Sets the sys firmware file.
     *
     * @param sysFirmware Sys firmware file.
     */
    public void setSysFirmware(byte[] sysFirmware) {
        this.sysFirmware = sysFirmware;
    }

    /**
     * Gets the vpagent firmware file.
     *
     * @return Vpagent firmware file.
     */
    public byte[] getVpagentFirmware() {
        return vpagentFirmware;
    }

    /**
     * Sets the vpagent firmware file.
     *
     * @param vpagentFirmware Vpagent firmware file.
     */
    public void setVpagentFirmware(byte[] vpagentFirmware) {
        this.vpagentFirmware = vpagentFirmware;
    }

    /**
     * Gets the returned code.
     *
     * @return Returned code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Sets the returned code.
     *
     * @param code Returned code.
     */
    public void setCode(int code) {
        this.code = code;
    }
}
