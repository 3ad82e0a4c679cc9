package com.dormerex.flexassist.common;

import android.graphics.Color;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.models.Input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All constants used in FlexAssist application to be shared across application.
 */

public class Constants {

    /****************************** Services Constants ********************************************/
    /**
     * Authority for FlexAssist App's ContentProvider
     */
    public static final String AUTHORITY = "com.dormerex.flexassist";

    /**
     * End point for FlexAssist CyberAudit-Web CGI.
     */
    public static final String ENDPOINT_PATH = "/CyberAuditWeb/services/flex_assistant";

    /**
     * Default time out value for FLEX Assistance SOAP calls to CyberAudit-Web.
     */
    public static final int DEFAULT_TIMEOUT = 3000;

    /******************************* CyberAudit-Web Constants *************************************/
    /**
     * Endpoint for CyberAudit-Web Login CGI.
     */
    public static final String CAW_ADMIN_ENDPOINT = "/CyberAuditWeb/mobile/LockAdmin.act";

    /**
     * CyberAudit-Web's call type flag for CyberAuditWeb Login
     */
    public static final String CAW_ADMIN_AUTHENTICATE_USER = "0";

    /**
     * CyberAudit-Web's call type flag for Two Factor CyberAuditWeb Authentication
     */
    public static final String CAW_ADMIN_AUTHENTICATE_TWO_FACTOR = "1";

    /**
     * CyberAudit-Web's call type flag for CyberAuditWeb Log Out
     */
    public static final String CAW_ADMIN_LOG_OUT = "4";

    /**
     * CyberAudit-Web's tag for Two Factor Authentication Requirement
     */
    public static final String CAW_ADMIN_TWO_FACTOR_REQUIRED = "Two-Factor";

    /**
     * CyberAudit-Web's tag for successful login
     */
    public static final String CAW_ADMIN_SUCCESSFUL_LOGIN = "successful_login";

    /**
     * CyberAudit-Web's tag for successful logout
     */
    public static final String CAW_ADMIN_SUCCESSFUL_LOGOUT = "successful_logout";

    /******************************* General Constants ********************************************/
    /**
     * Max length for title of event when view all events page is displayed.
     */
    public static final int MAX_TRUNCATE_TITLE_EVENT_LENGTH_EVENTS = 62;

    /**
     * The single-event view allows 26 characters of title, against 62 on the all-events page.
     */
    public static final int MAX_TRUNCATE_TITLE_EVENT_LENGTH_SINGLE_VIEW = 26;

    public static final int RECENT_EVENTS_COUNT = 10;

    public static final int MAX_EVENT_COUNT = 1000;

    public static String VIEW_ALL_EVENTS = "View All Events";

    /******************************* USB Driver Constants *****************************************/
    /**
     * Baud Rate for USB communication to the board.
     */
    public static final int BAUD_RATE = 115200;

    /**
     * Number of data bits for USB communication to the board.
     */
    public static final int DATA_BITS = 8;

    /**
     * Product Id associated with microcontroller
     */
    public static final int PRODUCT_ID = 0xA4A7;

    /**
     * Vendor Id associated with microcontroller.
     */
    public static final int VENDOR_ID = 0x0525;

    /**
     * Amount of time to delay any commands made to board.
     */
    public static final int COMMAND_RATE = 1000;

    /** Amount of time (in ms) to wait for user response to sync clock prompt */
    public static final int SYNC_CLOCK_TIMEOUT = 5000;

    /** Start byte for File Transfer packet */
    public static final int FILE_TRANSFER_START_BYTE = 0xF9;

    /** Start byte for message. */
    public static final int MESSAGE_START_BYTE = 0xF8;

    /** Length of message length byte */
    public static final int MESSAGE_LENGTH_BYTE_LENGTH = 0x04;

    /******************************* Payload Offset Constants ************************************/
    /** Length of CRC-16 checksum in bytes. */
    public static final int CRC_16_BYTE_LENGTH = 0x02;

    /** Length of CRC-32 checksum in bytes. */
    public static final int CRC_32_BYTE_LENGTH = 0x04;

    /***************************** File Transfer related constants *******************************/
    /** Maximum network read and/or connect timeout in milliseconds for file transfer */
    public final static int DIAG_CONNECT_TIMEOUT = 10000, DIAG_READ_TIMEOUT = 10000;
    /** Uploader token that connects into the file server correctly */
    public final static String DIAG_FILE_TOKEN = "DIAG_FILE_TOKEN_PLACEHOLDER";
    /** Path for file uploader that will parse the incoming zip file */
    public final static String DIAG_FILE_UPLOAD_PATH = "https://diags.example/upload/";
    /** Constant for diagnostics file server */
    public final static String DIAG_FILE_SERVER = "diags.example";

    /******************************* BroadCast Receiver Constants **********************************/
    /** BroadCast Action for Flex Service SOAP Call Response */
    public static String FLEX_SERVICE_ACTION_RESPONSE = "FLEX_SERVICE_ACTION_RESPONSE";

    /** BroadCast Action for Main Activity SOAP Call Response */
    public static String MAIN_ACT_ACTION_RESPONSE = "MAIN_ACT_ACTION_RESPONSE";

    /**  BroadCast Action for Main Activity SOAP Call Error Response */
    public static String MAIN_ACT_ERROR_RESPONSE = "MAIN_ACT_ERROR_RESPONSE";

    /** BroadCast Action for USB attached */
    public static String MAIN_ACT_USB_ATTACHED = "USB_DEVICE_ATTACHED";

    /** BroadCast Action for USB detached */
    public static String MAIN_ACT_USB_DETACHED = "USB_DEVICE_DETACHED";

    /** BroadCast Action for USB permission granted by user */
    public static String MAIN_ACT_USB_PERMISSION = "USB_PERMISSION";

    /******************************* Error Handling Constants **************************************/
    /** Tag for error message in bundle */
    public static final String ERROR = "error";

    /** Tag for no error message in bundle */
    public static final String NO_ERROR = "no_error";

    /** Error message for a status update with an invalid format */
    public static String ERROR_STATUS_UPDATE_INVALID_FORMAT = "Status update has an invalid format.";

    /** Error message for system data missing from the database */
    public static String ERROR_SYSTEM_DATA_NOT_FOUND = "System data not found in database.";

    /******************************* Progress Bar Constants ****************************************/
    /** Progress bar theme colors for neutral event types */
    public static int[] neutral  = {Color.LTGRAY, Color.LTGRAY, Color.BLACK, Color.WHITE};

    /** Progress bar theme colors for alert event types */
    public static int[] alert    = {Color.YELLOW, Color.LTGRAY, Color.BLACK, Color.WHITE};

    /** Progress bar theme colors for successful event types */
    public static int[] success  = {Color.rgb(178, 255, 102), Color.LTGRAY, Color.BLACK, Color.WHITE};

    /** Progress bar theme colors for failed/error event types */
    public static int[] fail     = {Color.rgb(255, 102, 102), Color.LTGRAY, Color.BLACK, Color.WHITE};

    /** Progress bar percent to display when max is zero. */
    public static int INVALID_RESULT = -1;

    /** Progress bar In Use string. */
    public static String RAM_IN_USE = "In Use";

    /** Progress bar Free string. */
    public static String RAM_FREE = "Free";

    /** Progress bar Used string. */
    public static String DISK_USED = "Used";

    /** Progress bar Free string. */
    public static String DISK_FREE = "Free";

    /** Progress bar 'just now' string for bar that could not persist in time. */
    public static String JUST_NOW = "just now";

    /******************************* ERROR Constants *****************************************/

    /** Invalid serial number returned when serial number can not be retrieved from database. */
    public static final String INVALID_SERIAL = "INVALID_SERIAL";

    /******************************* FlexAssist Event Constants *****************************************/

    /** Flex Assistant app connect to cyber audit web event type. */
    public static final int FLEX_ASSISTANT_APP_CONNECTED_EVENT_TYPE = 513;

    /** Software update begin event type. */
    public static final int SOFTWARE_UPDATE_BEGIN_EVENT_TYPE = 5;

    /** Test Connection event type. */
    public static final int TEST_CONNECTION_EVENT_TYPE = 3;

    /** Status Update event type. */
    public static final int STATUS_UPDATE_EVENT_TYPE = 2;

    /** Unassigned input change event type */
    public static final int UNASSIGNED_INPUT_CHANGE_EVENT_TYPE = 1;

    /** Debug Logging event type */
    public static final int DEBUG_LOGGING_EVENT_TYPE = 4;

    /** Software update failure event type. */
    public static final int SOFTWARE_UPDATE_FAILED_EVENT_TYPE = 501;

    /** Software update completed event type. */
    public static final int SOFTWARE_UPDATE_SUCCESS_EVENT_TYPE = 502;

    /** Reset to factory setting event type. */
    public static final int RESET_TO_FACTORY_SETTINGS_EVENT_TYPE = 503;

    /** Software start up event type. */
    public static final int SYSTEM_STARTUP_EVENT_TYPE = 504;

    /** Clock corrected event type. */
    public static final int CLOCK_CORRECTED_EVENT_TYPE = 505;

    /** Clock stopped event type. */
    public static final int CLOCK_STOPPED_EVENT_TYPE = 506;

    /** Low Memory event type. */
    public static final int LOW_MEMORY_EVENT_TYPE = 507;

    /** Memory restored event type. */
    public static final int MEMORY_RESTORED_EVENT_TYPE = 508;

    /** USB flash drive detected event type. */
    public static final int USB_FLASH_DRIVE_DETECTED_EVENT_TYPE = 509;

    /** USB flash drive removed event type. */
    public static final int USB_FLASH_DRIVE_REMOVED_EVENT_TYPE = 510;

    /** Diagnostics file downloaded event type. */
    public static final int DIAGNOSTICS_FILE_DOWNLOADED_EVENT_TYPE = 511;

    /** Input event type */
    public static final int INPUT_EVENT_TYPE = 575;

    /** Configuration update event type */
    public static final int CONFIGURATION_UPDATE_EVENT_TYPE = 527;

    /** System Error Event Type */
    public static final int SYSTEM_ERROR_EVENT_TYPE = 531;

    /******************************* Relay SymbolType Constants *****************************************/

    /** Invalid relay symbol type */
    public static final int INVALID_GROUP_ID_VALUE = -1;

    /** Id system inputs for switch statements when checking Input input_id */
    public static int ID_SYSTEM_INPUTS;

    /** Input Quick Pass */
    public static final int INPUT_ENUM_RTE = 1;

    /** Input Door Sensor */
    public static final int INPUT_ENUM_DOOR_SENSOR = 2;

    /** Input Switch 1 */
    public static final int INPUT_ENUM_SWITCH_1 = 3;

    /** Input Switch 2 */
    public static final int INPUT_ENUM_SWITCH_2 = 4;

    /** Input Button 1 */
    public static final int INPUT_ENUM_BUTTON_1 = 5;

    /** Input Button 2 */
    public static final int INPUT_ENUM_BUTTON_2 = 6;

    /** Input Bolt 1 */
    public static final int INPUT_ENUM_DEAD_BOLT = 7;

    /** Input SCAN (relay group symbol type value) */
    public static final int INPUT_ENUM_CARD_SCAN= 8;

    /** Input IHS (relay group symbol type value) */
    public static final int INPUT_ENUM_IHS = 9;

    /** Input Aux In (relay group symbol type value) */
    public static final int INPUT_ENUM_AUX_IN = 10;

    /** Input Tamper (relay group symbol type value) */
    public static final int INPUT_ENUM_TAMPER = 11;

    /** Input UPS Power status for FlexAssistant repair mode pages */
    public static final int INPUT_ENUM_UPS = 12;

    /** Group id value when no group is selected */
    public static int NO_GROUP_ID_SELECTED = -1;

    /** Group id's for expander input_1_enum's */
    public static ArrayList<Integer> EXPANDER_INPUT_1_ENUMS = new ArrayList<Integer>() {
        {
            // Each input-2 id in the next list is the matching input-1 id plus one, at the same
            // index: 1/2, 8/9, 12/13, 16/17. Keep both lists the same length and order.
            add(1);
            add(8);
            add(12);
            add(16);
        }
    };

    /** Group id's for expander input_2_enum's */
    public static ArrayList<Integer> EXPANDER_INPUT_2_ENUMS = new ArrayList<Integer>() {
        {
            // Parallel to EXPANDER_INPUT_1_ENUMS; an index taken in one list is valid in the
            // other.
            add(2);
            add(9);
            add(13);
            add(17);
        }
    };


    /******************************* TAGS *****************************************/

    /** Xml tag for error value */
    public static String TAG_ERROR = "error";

    /** Tag for event */
    public static String TAG_EVENT = "event";

    /** Tag for flag showing whether software is being updated */
    public static String TAG_IS_SOFTWARE_UPDATING = "is_software_updating";

    /** Tag for a number at the end of the snackbar */
    public static String TAG_ISSUE_NUMBER = "issue_number";

    /** Tag for item index */
    public static String TAG_ITEM_INDEX = "item";

    /** Tag for relay symbol type in database */
    public static String TAG_GROUP_ID = "group";

    /******************************* Adapters Constants *****************************************/

    /** Response length */
    public static final int RESPONSE_LENGTH = 10240;

    /** Delay before restarting */
    public static final int RESTART_DELAY = 1000;

    /** Time delay for subsequent updates */
    public static final int NEW_PAGE_WAIT = 1000;

    /** Constant time for a single second */
    public static final int ONE_SECOND = 1000;

    /** Transition duration between pages */
    public static final int TRANSITION_DURATION = 250;

    /******************************* Categories Constants *****************************************/

    /** Category tag for Information events. Used to display different background color */
    public static final String CATEGORY_NORMAL = "Normal";

    /** Category tag for Success events. Used to display different background color */
    public static final String CATEGORY_SUCCESS = "Success";

    /** Category tag for Warning events. Used to display different background color */
    public static final String CATEGORY_WARNING = "Warning";

    /** Category tag for Error events. Used to display different background color */
    public static final String CATEGORY_ERROR = "Error";

    /** Category tag for Blue events. Used to display different background color */
    public static final String CATEGORY_BLUE = "Blue";

    /******************************* Module Constants *****************************************/
    /**
     * Module class for containing communication asset name, and image_id
     */
    public static class ModuleMap {

        /** Module asset com_asset_id */
        public int pid;

        /** Module image drawable id */
        public int imageId;

        /** Name of module */
        public String name;

        /** array of relay symbols for Input input_id's (used when loading graph inputs) */
        public ArrayList<Input> inputs;

        /**
         * Initializes each module.
         *
         * @param pid          modules com_asset_id
         * @param imageId      modules drawable image_id
         * @param name         name of module
         */
        public ModuleMap(int pid, int imageId, String name) {
            // The constructor does not set inputs, so it stays null until assigned. Every entry in
            // MODULE_MAP assigns at least an empty list.
            this.pid = pid;
            this.imageId = imageId;
            this.name = name;
        }
    }

    /**
     * Each key equals its module's pid. The map is unmodifiable, but the ModuleMap fields and
     * inputs lists inside it can still be changed, and any change is seen by every user of the
     * map.
     */
    public static final Map<Integer, ModuleMap> MODULE_MAP = Collections.unmodifiableMap(
            new HashMap<Integer, ModuleMap>() {
                {
                    // One variable is reused, but each entry is a new object and is put only after
                    // its inputs are filled in.
                    ModuleMap module;

                    module = new ModuleMap(119, R.drawable.module_weatherized_vault, "Weatherized Vault");
                    module.inputs = new ArrayList<>();
                    put(119, module);

                    module = new ModuleMap(87, R.drawable.module_flash_rfid_reader, "Flash RFID Reader");
                    module.inputs = new ArrayList<>();
                    // Only modules 87 and 114 carry a "Card Scan" input; every other module has an
                    // empty list rather than null.
                    module.inputs.add(new Input("Card Scan"));
                    put(87, module);

                    module = new ModuleMap(114, R.drawable.module_rfid_reader, "RFID Reader");
                    module.inputs = new ArrayList<>();
                    module.inputs.add(new Input("Card Scan"));
                    put(114, module);

                    module = new ModuleMap(76, R.drawable.module_door_io, "Door and I/O");
                    module.inputs = new ArrayList<>();
                    put(76, module);

                    module = new ModuleMap(115, R.drawable.module_keypad_display, "Keypad Display");
                    module.inputs = new ArrayList<>();
                    put(115, module);

                    module = new ModuleMap(105, R.drawable.module_mini_keyport, "Flex Keyport");
                    module.inputs = new ArrayList<>();
                    put(105, module);

                    module = new ModuleMap(120, R.drawable.icon_config_1, "Door Expander");
                    module.inputs = new ArrayList<>();
                    put(120, module);

                    // Module 70 shares module 87's drawable but has no inputs.
                    module = new ModuleMap(70, R.drawable.module_flash_rfid_reader, "FlashReader");
                    module.inputs = new ArrayList<>();
                    put(70, module);

                    module = new ModuleMap(84, R.drawable.module_gen2_auth_keyport, "Web Authorizer Keyport");
                    module.inputs = new ArrayList<>();
                    put(84, module);

                    module = new ModuleMap(112, R.drawable.module_flash_rfid_reader_keypad, "FlashReader Keypad");
                    module.inputs = new ArrayList<>();
                    put(112, module);
                }
            });

    /******************************* Input Status Constants *****************************************/

    /** Status for input id_status when this input's id_status is open */
    public static final int DOOR_STATUS_OPEN = 1;

    /** Status for input id_status when this input's id_status is left open */
    public static final int DOOR_STATUS_LEFT_OPEN = 2;

    /** Status for input id_status when this input's id_status is closed */
    public static final int DOOR_STATUS_CLOSED = 3;

    /** Status for input id_status when this input's id_status is illegal */
    public static final int DOOR_STATUS_ILLEGAL = 4;

    /** Status for input id_status when this input id_status is unknown by default */
    public static final int DOOR_STATUS_UNKNOWN = 0;

    /** Status for input with relay group id_status is solenoid open */
    public static final int LOCK_STATUS_SOL_OPEN = 1;

    /** Status for input with relay group id_status is solenoid closed */
    public static final int LOCK_STATUS_SOL_CLOSED = 2;

    /** Status for input with relay group id_status is schedule open */
    public static final int LOCK_STATUS_SCH_OPEN = 3;

    /** Status for input with relay group id_status is schedule closed */
    public static final int LOCK_STATUS_SCH_CLOSED = 4;

    /** Status for input with relay group lock id_status is lockdown open */
    public static final int LOCK_STATUS_LOCKDOWN_OPEN = 5;

    /** Status for input with relay group lock id_status is lockdown closed */
    public static final int LOCK_STATUS_LOCKDOWN_CLOSED = 6;

    /** Status for input with relay group id_status is RTE open */
    public static final int LOCK_STATUS_RTE_OPEN = 7;

    /** Status for input with relay group id_status is remote open */
    public static final int LOCK_STATUS_REMOTE_OPEN = 8;

    /** Status for input with relay group id_status is unknown by default */
    public static final int LOCK_STATUS_UNKNOWN = 0;

    /**  Map of door statuses */
    public static Map<Integer, String> DOOR_STATUS_MAP = Collections.unmodifiableMap(
            new HashMap<Integer, String>() {
                {
                    // A status code outside these keys makes get return null, not "Unknown"; only
                    // code 0 maps to "Unknown".
                    put(DOOR_STATUS_UNKNOWN, "Unknown");
                    put(DOOR_STATUS_OPEN, "Open");
                    put(DOOR_STATUS_LEFT_OPEN, "Left Open");
                    put(DOOR_STATUS_CLOSED, "Closed");
                    put(DOOR_STATUS_ILLEGAL, "Illegal");
                }
            });

    /**  Map of lock statuses */
    public static Map<Integer, String> LOCK_STATUS_MAP = Collections.unmodifiableMap(
            new HashMap<Integer, String>() {
                {
                    // Codes 1 to 4 overlap the door status codes but mean different states, so
                    // look up each status in its own map.
                    put(LOCK_STATUS_UNKNOWN, "Unknown");
                    put(LOCK_STATUS_SOL_OPEN, "Released");
                    put(LOCK_STATUS_SOL_CLOSED, "Activated");
                    put(LOCK_STATUS_SCH_OPEN, "(Sch) Released");
                    put(LOCK_STATUS_SCH_CLOSED, "(Sch) Activated");
                    put(LOCK_STATUS_LOCKDOWN_OPEN, "Lockdown Open");
                    put(LOCK_STATUS_LOCKDOWN_CLOSED, "Lockdown Closed");
                    put(LOCK_STATUS_RTE_OPEN, "RTE Open");
                    put(LOCK_STATUS_REMOTE_OPEN, "Remote Open");
                }
            });

    /**
     * The keys run from 33 to 66, one per door; get returns null for any other id.
     */
    public static Map<Integer, String> DOOR_NAME_MAP = Collections.unmodifiableMap(
            new HashMap<Integer, String>() {
                {
                    put(33, "C - Door 1");
                    put(34, "C - Door 2");
                    put(35, "E1 - Door 1");
                    put(36, "E1 - Door 2");
                    put(37, "E1 - Door 3");
                    put(38, "E1 - Door 4");
                    put(39, "E2 - Door 1");
                    put(40, "E2 - Door 2");
                    put(41, "E2 - Door 3");
                    put(42, "E2 - Door 4");
                    put(43, "E3 - Door 1");
                    put(44, "E3 - Door 2");
                    put(45, "E3 - Door 3");
                    put(46, "E3 - Door 4");
                    put(47, "E4 - Door 1");
                    put(48, "E4 - Door 2");
                    put(49, "E4 - Door 3");
                    put(50, "E4 - Door 4");
                    put(51, "E5 - Door 1");
                    put(52, "E5 - Door 2");
                    put(53, "E5 - Door 3");
                    put(54, "E5 - Door 4");
                    put(55, "E6 - Door 1");
                    put(56, "E6 - Door 2");
                    put(57, "E6 - Door 3");
                    put(58, "E6 - Door 4");
                    put(59, "E7 - Door 1");
                    put(60, "E7 - Door 2");
                    put(61, "E7 - Door 3");
                    put(62, "E7 - Door 4");
                    put(63, "E8 - Door 1");
                    put(64, "E8 - Door 2");
                    put(65, "E8 - Door 3");
                    put(66, "E8 - Door 4");
                }
            });


    public static int MONITOR_ADDRESS = 0x10F;

    public static int MICROCONTROLLER_2_ADDRESS = 0x20F;
}
