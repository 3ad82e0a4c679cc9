/*
 * Shared fixed values: intent and bundle keys, the notebook service path, connection timeouts in
 * milliseconds, and the None category used by notebook parsing.
 */
package com.dormerex.cyberlib.common;

public class Constants {
    public static final String ACTIVITY_BUNDLE = "activity_bundle";
    public static final String SERVER_DATA = "SERVER_DATA";
    public static final int SERVER_SWITCH = 1001;
    public static final String CAW_NB_SERVICE_ENDPOINT = "/CyberAuditWeb/services/notebooks";
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000; // 5 seconds
    public static final int DEFAULT_READ_TIMEOUT = 10000; // 10 seconds
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String EXTRA_PHOTO = "PHOTO";
    /**
     * Category id 0 means no category; NotebookResult then uses the next three values instead of
     * server fields.
     */
    public static final int CATEGORY_NONE_ID = 0;
    public static final String CATEGORY_NONE_TEXT = "None";
    public static final String CATEGORY_NONE_BG_COLOR = "FFFFFF";
    public static final String CATEGORY_NONE_TEXT_COLOR = "000000";
    public static final int INVALID = -1;

}
