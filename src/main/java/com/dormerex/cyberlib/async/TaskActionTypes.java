package com.dormerex.cyberlib.async;

/**
 * The notebook service actions. The key is the readable name used in the log, and the value is
 * the number sent in the request's "type" header.
 */
public enum TaskActionTypes {
    GetSettings("GetSettings", 0),
    GetNotesByItem("GetNotesByItem", 1),
    AddNote("AddNote", 2),
    EditNote("EditNote", 3),
    DeleteNote("DeleteNote", 4),
    GetNoteImg("GetNoteImg", 5);

    private final String key;
    private final int value;

    TaskActionTypes(String key, int value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }
}
