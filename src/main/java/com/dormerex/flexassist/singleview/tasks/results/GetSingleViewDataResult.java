/*
 * Holds the outcome of the single-view task: the success flag and message from TaskResult, plus
 * groups, modules, recent events and the ContAFW and ContBFW strings. Failure results use the
 * two-argument constructor, so every payload field stays null and its getter returns null.
 */
package com.dormerex.flexassist.singleview.tasks.results;

import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.Group;
import com.dormerex.flexassist.common.data.models.Module;
import com.dormerex.flexassist.common.data.tasks.TaskResult;

import java.util.ArrayList;

public class GetSingleViewDataResult extends TaskResult {
    private ArrayList<Event> recentEvents;
    private ArrayList<Module> modules;
    private ArrayList<Group> groups;
    private String contAFW;
    private String contBFW;

    public GetSingleViewDataResult(boolean isSuccess, String message) {
        super(isSuccess, message);
    }

    /**
     * Assigns isSuccess and message directly instead of calling the two-argument super
     * constructor, which depends on TaskResult having a no-argument constructor and fields visible
     * here. The lists are stored as given, so later changes to them by the task or a caller show
     * through this result.
     */
    public GetSingleViewDataResult(boolean isSuccess, String message,
                                   ArrayList<Group> groups, ArrayList<Module> modules,
                                   ArrayList<Event> recentEvents, String contAFW, String contBFW) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.groups = groups;
        this.modules = modules;
        this.recentEvents = recentEvents;
        this.contAFW = contAFW;
        this.contBFW = contBFW;
    }

    public ArrayList<Event> getRecentEvents() {
        return recentEvents;
    }

    /**
     * Each setter replaces the stored reference without copying and accepts null.
     */
    public void setRecentEvents(ArrayList<Event> recentEvents) {
        this.recentEvents = recentEvents;
    }

    public ArrayList<Module> getModules() {
        return modules;
    }

    public void setModules(ArrayList<Module> modules) {
        this.modules = modules;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public String getContAFW() {
        return contAFW;
    }

    public void setContAFW(String contAFW) {
        this.contAFW = contAFW;
    }

    public String getContBFW() {
        return contBFW;
    }

    public void setContBFW(String contBFW) {
        this.contBFW = contBFW;
    }
}
