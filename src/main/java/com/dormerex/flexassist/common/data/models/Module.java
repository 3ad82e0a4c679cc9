package com.dormerex.flexassist.common.data.models;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;

/**
 * One module from the controller's status. Name and image come from Constants.MODULE_MAP by PID.
 */
public class Module
{
    private int groupId;
    private String address;
    private String serial;
    private String version;
    private boolean hasVersion;
    private int pid;
    private boolean inPowerFail;
    private boolean isTroubled;
    private long lastContact;
    private boolean isDisplay;
    private boolean isPinInput;
    private int errors;
    private boolean isFromConfig;
    private CyberKey key;

    /**
     * -1 marks unset ids, a last contact of 0 means none, and key stays null without a key.
     */
    public Module()
    {
        this.groupId = -1;
        this.address = "";
        this.serial = "";
        this.version = "";
        this.hasVersion = false;
        this.pid = -1;
        this.lastContact = 0;
        this.errors = 0;
        this.key = null;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * The address as the controller reports it, a decimal number in text form, e.g. "271".
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        this.hasVersion = true;
    }

    /**
     * True once the status supplied a Version, even an empty one.
     */
    public boolean hasVersion() {
        return hasVersion;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public boolean isInPowerFail() {
        return inPowerFail;
    }

    public void setInPowerFail(boolean inPowerFail) {
        this.inPowerFail = inPowerFail;
    }

    public boolean isTroubled() {
        return isTroubled;
    }

    public void setTroubled(boolean troubled) {
        this.isTroubled = troubled;
    }

    public long getLastContact() {
        return lastContact;
    }

    public void setLastContact(long lastContact) {
        this.lastContact = lastContact;
    }

    public boolean isDisplay() {
        return isDisplay;
    }

    public void setDisplay(boolean display) {
        this.isDisplay = display;
    }

    public boolean isPinInput() {
        return isPinInput;
    }

    public void setPinInput(boolean pinInput) {
        this.isPinInput = pinInput;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public boolean isFromConfig() {
        return isFromConfig;
    }

    public void setFromConfig(boolean fromConfig) {
        this.isFromConfig = fromConfig;
    }

    public CyberKey getKey() {
        return key;
    }

    public void setKey(CyberKey key) {
        this.key = key;
    }

    /**
     * Name of the module's PID, or Constants.INVALID_SERIAL when the PID is not a known module.
     */
    public String getModuleName() {
        Constants.ModuleMap moduleMap = Constants.MODULE_MAP.get(pid);
        return moduleMap != null ? moduleMap.name : Constants.INVALID_SERIAL;
    }

    /**
     * Drawable of the module's PID, or the generic icon when the PID is not a known module.
     */
    public int getImageId() {
        Constants.ModuleMap moduleMap = Constants.MODULE_MAP.get(pid);
        return moduleMap != null ? moduleMap.imageId : R.drawable.icon;
    }

    /**
     * A module at the controller's own addresses (monitor 0x10F or second microcontroller 0x20F)
     * is part of the controller itself. An address that is not a decimal number never is.
     */
    public boolean isSystemModule() {
        try {
            int value = Integer.parseInt(address);
            return value == Constants.MONITOR_ADDRESS || value == Constants.MICROCONTROLLER_2_ADDRESS;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
