/*
 * One input of a group. Its inputNum is the sort key Group.addInput uses to order inputs.
 */
package com.dormerex.flexassist.common.data.models;

public class Input {
    private String title;
    private int groupId;
    private int enumId;
    private int inputNum;

    public Input() {
        this.inputNum = 0;
        this.enumId = -1;
        this.groupId = -1;
        this.title = "";
    }

    /**
     * The title is left null here.
     */
    public Input(int enumId, int groupId) {
        this.inputNum = 0;
        this.enumId = enumId;
        this.groupId = groupId;
    }

    public Input(int groupId, String title, int enumId) {
        this.inputNum = 0;
        this.groupId = groupId;
        this.title = title;
        this.enumId = enumId;
    }

    /**
     * Apart from the title, every field keeps Java's default 0, not the -1 ids the no-argument
     * constructor sets.
     */
    public Input(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getEnumId() {
        return enumId;
    }

    public void setEnumId(int enumId) {
        this.enumId = enumId;
    }

    public int getInputNum() {
        return inputNum;
    }

    public void setInputNum(int inputNum) {
        this.inputNum = inputNum;
    }
}
