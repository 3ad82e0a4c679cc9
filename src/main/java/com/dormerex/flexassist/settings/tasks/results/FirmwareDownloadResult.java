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
     * Firmware versions.
     */
    private byte[] versionCore, versionSys, versionVpagent;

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
     * Gets the core version.
     *
     * @return Version core.
     */
    public byte[] getVersionCore() {
        // Returns the stored array itself, not a copy, and null until a setter has run.
        return versionCore;
    }

    /**
     * Sets the core version.
     *
     * @param versionCore Version core.
     */
    public void setVersionCore(byte[] versionCore) {
        // Keeps the caller's array reference, so later changes to that array show through here.
        this.versionCore = versionCore;
    }

    /**
     * Gets the sys version.
     *
     * @return Version sys.
     */
    public byte[] getVersionSys() {
        return versionSys;
    }

    /**
     * Sets the sys version.
     *
     * @param versionSys Version sys.
     */
    public void setVersionSys(byte[] versionSys) {
        this.versionSys = versionSys;
    }

    /**
     * Gets the vpagent version.
     *
     * @return Version vpagent.
     */
    public byte[] getVersionVpagent() {
        return versionVpagent;
    }

    /**
     * Sets the vpagent version.
     *
     * @param versionVpagent Version vpagent.
     */
    public void setVersionVpagent(byte[] versionVpagent) {
        this.versionVpagent = versionVpagent;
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
