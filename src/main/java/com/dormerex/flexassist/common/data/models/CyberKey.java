/*
 * Mutable holder for the attributes of one key, read and written only through plain getters and
 * setters. Nothing in the class checks ranges or links one field to another, so any int or string
 * value is accepted.
 */
package com.dormerex.flexassist.common.data.models;

public class CyberKey
{
    private String serial;
    private int pid;
    private int swv;
    private int build;
    private int voltPercent;
    private int voltage;
    private boolean isProgrammer;
    private boolean isGrandMaster;
    private int status;
    private int scriptVersion;
    private boolean isTroubled;

    /**
     * Every int starts at -1, the serial at an empty string and every flag at false. A caller can
     * test a field against these values to tell whether it was ever filled, unless a setter later
     * stored the same value.
     */
    public CyberKey()
    {
        this.serial = "";
        this.pid = -1;
        this.swv = -1;
        this.build = -1;
        this.voltPercent = -1;
        this.voltage = -1;
        this.isProgrammer = false;
        this.isGrandMaster = false;
        this.status = -1;
        this.scriptVersion = -1;
        this.isTroubled = false;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getPid() {
        return this.pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getSwv() {
        return this.swv;
    }

    public void setSwv(int swv) {
        this.swv = swv;
    }

    public int getBuild() {
        return this.build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public int getVoltPercent() {
        return this.voltPercent;
    }

    public void setVoltPercent(int voltPercent) {
        this.voltPercent = voltPercent;
    }

    public int getVoltage() {
        return this.voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public boolean isProgrammer() {
        return this.isProgrammer;
    }

    public void setIsProgrammer(boolean isProgrammer) {
        this.isProgrammer = isProgrammer;
    }

    public boolean isGrandMaster() {
        return this.isGrandMaster;
    }

    public void setIsGrandMaster(boolean isGrandMaster) {
        this.isGrandMaster = isGrandMaster;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getScriptVersion() { return this.scriptVersion; }

    public void setScriptVersion(int scriptVersion) { this.scriptVersion = scriptVersion; }

    public boolean isTroubled() {
        return this.isTroubled;
    }

    public void setIsTroubled(boolean isTroubled) {
        this.isTroubled = isTroubled;
    }
}
