/*
 * A mutable holder for one controller status, filled field by field through its setters and read
 * back through its getters. Four methods derive answers from what was stored. hasVersionInfo and
 * isConfigApplied compare text fields with the empty string. moduleTroubledExists and
 * moduleErrorExists scan the module list passed to setModules. The text fields start as "" rather
 * than null, so the two text checks work on a fresh object; a setter given null for one of those
 * fields makes the matching check throw.
 */
package com.dormerex.flexassist.common.data.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The controller's latest status, as read from the stored status JSON.
 */
public class SystemData
{
    private Date lastModified;
    /**
     * The raw status text. It stays "" until setJson is called and is not parsed here.
     */
    private String json;
    private String systemTime;
    private Map<String, Float> disk;
    private Map<String, Float> ram;
    /**
     * Both lists start empty, so the module scans return false before any status is loaded instead
     * of failing.
     */
    private ArrayList<Group> groups;
    private ArrayList<Module> modules;
    private String controllerIpAddress;
    private String versionCore;
    private String versionSys;
    private String versionVpagent;
    private String contAFW;
    private String contBFW;
    private String networkServerUrl;
    private String serial;
    /**
     * The ints (account, timezoneIdx, beepKeysLeft) start at 0 and the booleans at false, because
     * the constructor leaves them unset. A status that omits them reads as 0 or false, not as
     * unknown.
     */
    private int account;
    private String accountName;
    private int timezoneIdx;
    private String timezone;
    private boolean strictEncMode;
    private String title;
    private int beepKeysLeft;
    private boolean holidayActive;
    private boolean tamperActive;
    private boolean demo;

    /**
     * Texts start empty, lists empty, ram and disk null (a status without them draws no chart).
     */
    public SystemData()
    {
        // Empty strings are the "not reported" value that hasVersionInfo and isConfigApplied test
        // with equals("").
        this.json = "";
        this.systemTime = "";
        this.groups = new ArrayList<>();
        this.modules = new ArrayList<>();
        this.controllerIpAddress = "";
        this.versionCore = "";
        this.versionSys = "";
        this.versionVpagent = "";
        this.contAFW = "";
        this.contBFW = "";
        this.networkServerUrl = "";
        this.serial = "";
        this.accountName = "";
        this.timezone = "";
        this.title = "";
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }

    public Map<String, Float> getDisk() {
        return disk;
    }

    public void setDisk(Map<String, Float> disk) {
        this.disk = disk;
    }

    public Map<String, Float> getRam() {
        return ram;
    }

    public void setRam(Map<String, Float> ram) {
        this.ram = ram;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getGroups.
     */
    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    /**
     * Keeps the caller's list, which the two module scans read on every call. Passing null makes
     * both scans throw.
     */
    public void setModules(ArrayList<Module> modules) {
        this.modules = modules;
    }

    public String getControllerIpAddress() {
        return controllerIpAddress;
    }

    public void setControllerIpAddress(String controllerIpAddress) {
        this.controllerIpAddress = controllerIpAddress;
    }

    public String getVersionCore() {
        return versionCore;
    }

    public void setVersionCore(String versionCore) {
        this.versionCore = versionCore;
    }

    public String getVersionSys() {
        return versionSys;
    }

    public void setVersionSys(String versionSys) {
        this.versionSys = versionSys;
    }

    public String getVersionVpagent() {
        return versionVpagent;
    }

    public void setVersionVpagent(String versionVpagent) {
        this.versionVpagent = versionVpagent;
    }

    public void setContAFW(String contAFW) {
        this.contAFW = contAFW;
    }

    public void setContBFW(String contBFW) {
        this.contBFW = contBFW;
    }

    public String getNetworkServerUrl() {
        return networkServerUrl;
    }

    public void setNetworkServerUrl(String networkServerUrl) {
        this.networkServerUrl = networkServerUrl;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getAccount() {
        return account;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setTimezoneIdx(int timezoneIdx) {
        this.timezoneIdx = timezoneIdx;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isStrictEncMode() {
        return strictEncMode;
    }

    public void setStrictEncMode(boolean strictEncMode) {
        this.strictEncMode = strictEncMode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBeepKeysLeft() {
        return beepKeysLeft;
    }

    public void setBeepKeysLeft(int beepKeysLeft) {
        this.beepKeysLeft = beepKeysLeft;
    }

    public boolean isHolidayActive() {
        return holidayActive;
    }

    public void setHolidayActive(boolean holidayActive) {
        this.holidayActive = holidayActive;
    }

    public boolean isTamperActive() {
        return tamperActive;
    }

    public void setTamperActive(boolean tamperActive) {
        this.tamperActive = tamperActive;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    /**
     * True when the status reported all three package versions.
     */
    public boolean hasVersionInfo() {
        // All three fields must be non-empty. For example, versionCore "1.4", versionSys "2.0" and
        // versionVpagent "" give false. The check does not validate the version format, so any
        // non-empty text counts.
        return !versionCore.equals("") && !versionSys.equals("") && !versionVpagent.equals("");
    }

    /**
     * A config from the server gives the controller its server, reported in the status as
     * CAW.Server. A controller on factory settings reports none.
     */
    public boolean isConfigApplied() {
        // Only emptiness is tested, so any non-empty URL counts as applied, even one that cannot
        // be reached.
        return !networkServerUrl.equals("");
    }

    public boolean moduleTroubledExists() {
        // Returns on the first troubled module found, so the scan is linear in the module count;
        // an empty list gives false.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).isTroubled())
                return true;
        }
        return false;
    }

    public boolean moduleErrorExists() {
        for (int i = 0; i < modules.size(); i++) {
            // Only a positive count counts as an error, so a module left at its default of 0
            // errors never triggers it.
            if (modules.get(i).getErrors() > 0)
                return true;
        }
        return false;
    }
}
