/*
 * Static helpers for the app's Android screens and for reading device status JSON. The view
 * helpers add and remove progress bars and buttons in a RelativeLayout, fill tag chips for
 * modules, keys and groups, build bold-and-colored text with createDetailsTextFunc, and turn
 * timestamps into relative phrases. On the JSON side, isValidStatusObj checks the Data → Raw →
 * extended_data → status chain before parseTimeUTC or parseStatusObj read it. parseGroups and
 * parseModules build model lists, setGroupModuleValues then copies module trouble and error flags
 * onto the matching groups, and setupGroupTagContainerDetails shows them. The class holds no
 * mutable state, only the millisecond constants used by getTimeAgo.
 */
package com.dormerex.flexassist.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.dormerex.cyberlib.common.Util;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.models.CyberKey;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.Group;
import com.dormerex.flexassist.common.data.models.Input;
import com.dormerex.flexassist.common.data.models.Module;
import com.dormerex.flexassist.common.helpers.SupportLog;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlexAssistUtilities {
    /**
     * Millisecond units for getTimeAgo; DAY_MILLIS is 86,400,000, which still fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Adds an indeterminate horizontal bar of 350 by 175 pixels, centered and placed below the
     * view with the given id; it stays indeterminate until updateProgressBar is given a nonzero
     * max.
     */
    public static ProgressBar createProgressBar(int id, RelativeLayout rLayout, Context context){
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // LayoutParams sizes are raw pixels, so the bar's on-screen size varies with screen
        // density.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(350, 175);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, id);

        rLayout.addView(progressBar, layoutParams);

        return progressBar;
    }

    /**
     * Turns the bar determinate on each call; a null bar or a max of 0 leaves it unchanged, so a
     * bar with no known total keeps spinning. For example, progress 30 with max 120 fills a
     * quarter of the bar.
     */
    public static void updateProgressBar(ProgressBar progressBar, int progress, int max){
        if(progressBar != null && max != 0) {
            progressBar.setIndeterminate(false);
            // Scales the bar to three times its height on the first determinate update, so a bar
            // that only ever spins keeps its normal thickness.
            progressBar.setScaleY(3F);
            // The max goes first, or the progress is clamped to the old max.
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    /**
     * Detaches the bar from whatever parent holds it; a null or already-detached bar is left as
     * is, so calling this twice has no effect the second time.
     */
    public static void removeProgressBar(ProgressBar progressBar){
        if(progressBar != null){
            ViewGroup parent = (ViewGroup)progressBar.getParent();
            if(parent != null){
                parent.removeView(progressBar);
            }
        }
    }

    /**
     * Uses the label "OK" and the same placement as the four-argument overload.
     */
    public static Button createOkButton(int id, RelativeLayout rLayout, Context context){
        return createOkButton(id, rLayout, context, "OK");
    }

    /**
     * Places a 200 by 150 pixel button at the parent's bottom-right corner and below the view with
     * the given id; the caller keeps the returned button to attach a listener and later pass it to
     * removeOkButton.
     */
    public static Button createOkButton(int id, RelativeLayout rLayout, Context context, String buttonTitle){
        Button button = new Button(context);
        button.setText(buttonTitle);
        button.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(200, 150);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.BELOW, id);

        rLayout.addView(button, layoutParams);

        return button;
    }

    /**
     * Unlike removeProgressBar, this expects a non-null button to still have a parent.
     */
    public static void removeOkButton(Button button){
        if(button != null){
            ((ViewGroup)button.getParent()).removeView(button);
        }
    }

    /**
     * tags and tagColors are parallel lists passed together to setTags, so every label is added
     * right before its color to keep the indexes matched. Only the flags that are true get a chip,
     * so a module with none set ends up with an empty container.
     */
    public static void setupModuleTagContainerDetails(Module module, TagContainerLayout tagContainerLayout) {
        ArrayList<String> tags = new ArrayList<>();
        List<int[]> tagColors = new ArrayList<>();

        if (module.isDisplay()) {
            tags.add("Display");
            tagColors.add(Constants.neutral);
        }
        if (module.isPinInput()) {
            tags.add("Pin Input");
            tagColors.add(Constants.neutral);
        }
        if (module.isFromConfig()) {
            tags.add("From Config");
            tagColors.add(Constants.neutral);
        }
        if (module.isInPowerFail()) {
            tags.add("Power Fail");
            // Power fail is the only module flag shown with the alert color.
            tagColors.add(Constants.alert);
        }

        tagContainerLayout.setTags(tags, tagColors);
    }

    /**
     * A null key logs and returns before setTags, so the container keeps whatever tags it showed
     * before.
     */
    public static void setupCyberKeyTagContainerDetails(CyberKey cyberKey, TagContainerLayout tagContainerLayout) {
        ArrayList<String> tags = new ArrayList<>();
        List<int[]> tagColors = new ArrayList<>();

        if (cyberKey == null) {
            SupportLog.log("Failed to setup cyberkey tag container details...");
            return;
        }

        if (cyberKey.isProgrammer()) {
            tags.add("Programmer");
            tagColors.add(Constants.neutral);
        }
        if (cyberKey.isGrandMaster()) {
            tags.add("Grand Master");
            tagColors.add(Constants.neutral);
        }

        // The status chip is always added and shows the raw status number, so a key with neither
        // role flag still gets exactly one tag.
        tags.add("Status: " + cyberKey.getStatus());
        tagColors.add(Constants.neutral);

        tagContainerLayout.setTags(tags, tagColors);
    }

    /**
     * Door and lock codes are first looked up in the status maps; if either lookup fails, nothing
     * is set and the container keeps its old tags.
     */
    public static void setupGroupTagContainerDetails(Group group, TagContainerLayout tagContainerLayout) {
        ArrayList<String> tags = new ArrayList<>();
        List<int[]> tagColors = new ArrayList<>();

        String doorStatus = Constants.DOOR_STATUS_MAP.get(group.getDoorStatus());
        String lockStatus = Constants.LOCK_STATUS_MAP.get(group.getLockStatus());
        // If enums aren't 'mapped', don't add any details
        if (doorStatus == null || lockStatus == null){
            SupportLog.log("Failed to setup group tag container details for group: " + group.getName());
            return;
        }

        // System groups skip both the door and lock chips, so they can show only the power-fail
        // and hold-open tags.
        if (!group.isSystemGroup()) {
            tags.add("Door: " + doorStatus);
            // Every branch adds exactly one color, which keeps tagColors the same length as tags;
            // codes not listed get the fail color.
            switch (group.getDoorStatus()) {
                case Constants.DOOR_STATUS_UNKNOWN:
                    tagColors.add(Constants.neutral);
                    break;
                case Constants.DOOR_STATUS_OPEN:
                    tagColors.add(Constants.success);
                    break;
                case Constants.DOOR_STATUS_LEFT_OPEN:
                    tagColors.add(Constants.alert);
                    break;
                case Constants.DOOR_STATUS_CLOSED:
                    tagColors.add(Constants.neutral);
                    break;
                case Constants.DOOR_STATUS_ILLEGAL:
                    tagColors.add(Constants.fail);
                    break;
                default:
                    tagColors.add(Constants.fail);
            }

            tags.add("Lock: " + lockStatus);
            switch (group.getLockStatus()) {
                case Constants.LOCK_STATUS_UNKNOWN:
                    tagColors.add(Constants.neutral);
                    break;
                case Constants.LOCK_STATUS_SOL_OPEN:
                    tagColors.add(Constants.success);
                    break;
                case Constants.LOCK_STATUS_SOL_CLOSED:
                    tagColors.add(Constants.neutral);
                    break;
                case Constants.LOCK_STATUS_SCH_OPEN:
                    tagColors.add(Constants.success);
                    break;
                case Constants.LOCK_STATUS_SCH_CLOSED:
                    tagColors.add(Constants.neutral);
                    break;
                case Constants.LOCK_STATUS_LOCKDOWN_OPEN:
                    tagColors.add(Constants.success);
                    break;
                case Constants.LOCK_STATUS_LOCKDOWN_CLOSED:
                    tagColors.add(Constants.neutral);
                    break;
                case Constants.LOCK_STATUS_RTE_OPEN:
                    tagColors.add(Constants.success);
                    break;
                case Constants.LOCK_STATUS_REMOTE_OPEN:
                    tagColors.add(Constants.neutral);
                    break;
                default:
                    tagColors.add(Constants.fail);
                    break;
            }
        }
        if (group.isInPowerFail()) {
            tags.add("Power Fail");
            tagColors.add(Constants.alert);
        }
        // Hold open adds two chips. The second shows the time since getOpenTime through
        // getTimeAgo, and an open time of 0 or less shows Constants.JUST_NOW.
        if (group.isInHoldOpen()) {
            tags.add("Hold Open");
            tagColors.add(Constants.neutral);

            tags.add("Opened: " + getTimeAgo(group.getOpenTime()));
            tagColors.add(Constants.neutral);
        }

        tagContainerLayout.setTags(tags, tagColors);
    }

    /**
     * Shows a dialog with an info icon and one OK button; the empty listener does nothing extra
     * because a click on an AlertDialog button already dismisses it.
     */
    public static void displayInfoDialog(String title, String message, Context context){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.show();
    }

    /**
     * Builds the event details in a fixed order: relative time, date with a UTC label, category,
     * type and simulated flag, then the optional config id, key serial, person and port, and last
     * the description and details. Each line comes from createDetailsText, so headings are bold
     * and each line ends in a newline.
     */
    public static CharSequence buildEventDialogMessage(Event event){
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        SpannableStringBuilder ssbHeading = SpannableStringBuilder.valueOf(TextUtils.concat(
                event.getTimeAgo() + "\n" + addUtcTimezoneToDateTime(event.getFormattedDateTime()) + "\n\n",
                createDetailsText("Category: ",    event.getCategory()),
                createDetailsText("Type: ",        event.getType()),
                createDetailsText("Is Simulated: ",event.getIsSimulated() == true ? "True" : "False")
        ));
        ssb.append(ssbHeading);

        // An empty config id or serial means the event has none, so that line is left out;
        // getConfigId and getCyberKeySerial must not return null.
        if(!event.getConfigId().equals("")){
            SpannableStringBuilder ssbConfigId = SpannableStringBuilder.valueOf(TextUtils.concat(
                    createDetailsText("Config ID: ", event.getConfigId())
            ));
            ssb.append(ssbConfigId);
        }
        if(!event.getCyberKeySerial().equals("")){
            SpannableStringBuilder ssbSerial = SpannableStringBuilder.valueOf(TextUtils.concat(
                    createDetailsText("CyberKey Serial: ", event.getCyberKeySerial())
            ));
            ssb.append(ssbSerial);
        }
        // Person id and port index use -1 to mean absent; any other value, 0 included, is shown.
        if(event.getPersonId() != -1){
            SpannableStringBuilder ssbPerson = SpannableStringBuilder.valueOf(TextUtils.concat(
                    createDetailsText("Person ID: ", event.getPersonId())
            ));
            ssb.append(ssbPerson);
        }
        if(event.getPortIndex() != -1){
            SpannableStringBuilder ssbPort = SpannableStringBuilder.valueOf(TextUtils.concat(
                    createDetailsText("Port Index: ", event.getPortIndex())
            ));
            ssb.append(ssbPort);
        }

        SpannableStringBuilder ssbDescription = createDetailsText("Description: ", event.getDescription());
        // Starts as a lone newline so that an event with empty details still produces a valid span
        // to concatenate.
        SpannableStringBuilder ssbDetails = createDetailsText("", "");
        try {
            String detailsTemp = event.getDetails();
            // Details that parse as a JSON object are shown indented by four spaces per level, for
            // example {"a":1} becomes a line break, four spaces, "a": 1, and a closing brace.
            if(!detailsTemp.equals(""))
                ssbDetails = createDetailsText("Details: ", new JSONObject(detailsTemp).toString(4));
        } catch (JSONException e) {
            SupportLog.log(e);
            // Details that are not a JSON object are logged and shown as the raw string.
            ssbDetails = createDetailsText("Details: ", event.getDetails());
        }

        ssb.append(SpannableStringBuilder.valueOf(TextUtils.concat(
                "\n",
                ssbDescription,
                "\n",
                ssbDetails,
                "\n"
        )));

        // Returns a new builder over the concatenated text, with the spans of every part carried
        // over by TextUtils.concat.
        return SpannableStringBuilder.valueOf(TextUtils.concat(ssb));
    }

    /**
     * Only code 200 counts as a successful connection; any other code, other 2xx codes included,
     * gives the failure text with the same code and message lines.
     */
    public static String getResponseMessageString(int respCode, String respMsg){
        return respCode == 200 ? "Successfully connected!\n\n" +
                "Response Code: " + respCode + "\n" +
                "Message: " + respMsg :

                "Failed to connect...\n\n" +
                "Response Code: " + respCode + "\n" +
                "Message: " + respMsg;
    }

    /**
     * The int overloads convert the number to decimal text; all of the overloads lead into
     * createDetailsTextFunc, with color "Normal" and isHint true unless given.
     */
    public static SpannableStringBuilder createDetailsText(String heading, int text){
        return createDetailsTextFunc(heading, Integer.toString(text), "Normal", true);
    }
    public static SpannableStringBuilder createDetailsText(String heading, int text, String color){
        return createDetailsTextFunc(heading, Integer.toString(text), color, true);
    }

    /**
     * isHint false leaves off the trailing newline, so the text can be joined to more text on the
     * same line.
     */
    public static SpannableStringBuilder createDetailsText(String heading, String text, boolean isHint){
        return createDetailsTextFunc(heading, text, "Normal", isHint);
    }
    public static SpannableStringBuilder createDetailsText(String heading, String text, String color, boolean isHint){
        return createDetailsTextFunc(heading, text, color, isHint);
    }

    public static SpannableStringBuilder createDetailsText(String text){
        return createDetailsTextFunc("", text, "Normal", true);
    }
    public static SpannableStringBuilder createDetailsText(String heading, String text){
        return createDetailsTextFunc(heading, text, "Normal", true);
    }
    public static SpannableStringBuilder createDetailsText(String heading, String text, String color){
        return createDetailsTextFunc(heading, text, color, true);
    }

    /**
     * Builds heading + separator + text with the heading in bold and the text in an optional
     * color. heading and color must not be null. Any color other than Success, Warning, Error or
     * Blue, "Normal" included, adds no color span.
     */
    public static SpannableStringBuilder createDetailsTextFunc(String heading, String text, String color, boolean isHint){

        String strToAppend;
        if (isHint) {
            // A space is added only when the heading is non-empty and has no space of its own. For
            // example, "Type:" with "3" gives "Type: 3\n", while "Category: " with "A" gives
            // "Category: A\n" with no extra space.
            strToAppend = heading + (!heading.equals("") && !heading.contains(" ") ? " " : "") + text + "\n";
        } else {
            strToAppend = heading + (!heading.equals("") && !heading.contains(" ") ? " " : "") + text;
        }

        SpannableStringBuilder detailTextSSB = new SpannableStringBuilder(strToAppend);

        int headingIndex = 0;
        if(!heading.equals("")) {
            // The bold span covers only the heading's own characters, so a space added by the code
            // above is not bold.
            headingIndex = heading.length();
            detailTextSSB.setSpan(new StyleSpan(Typeface.BOLD), 0, headingIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Color everything after the heading
        int textEnd = detailTextSSB.length();
        // The color span starts right after the heading and runs to the end, so it also covers the
        // added space and the trailing newline.
        if(color.equals("Success"))
            detailTextSSB.setSpan(new ForegroundColorSpan(Color.rgb(104, 204, 0)), headingIndex, textEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else if(color.equals("Warning"))
            detailTextSSB.setSpan(new ForegroundColorSpan(Color.rgb(235, 210, 52)), headingIndex, textEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else if(color.equals("Error"))
            detailTextSSB.setSpan(new ForegroundColorSpan(Color.rgb(204, 0, 0)), headingIndex, textEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else if(color.equals("Blue"))
            detailTextSSB.setSpan(new ForegroundColorSpan(Color.rgb(33, 90, 167)), headingIndex, textEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return detailTextSSB;
    }

    /**
     * Builds "P" followed by the upper-cased hex of four bytes from SecureRandom.
     */
    public static String genRandomSerial() {
        final SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[4];
        random.nextBytes(bytes);

        return "P" + Util.bytes2hex(bytes).toUpperCase();
    }

    /**
     * Integer.toHexString gives 1 to 8 characters per random int, since it drops leading zeros.
     * The loop keeps appending until there are at least numchars characters and then cuts to
     * exactly numchars. For example, numchars 10 might append 8 and then 7 characters and keep the
     * first 10. A numchars of 0 returns an empty string.
     */
    public static String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();

        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }

    // Returns the string with '...' at the end if string is at least max length
    public static String ellipsize(String input, int maxLength) {
        // handle null argument
        if (input == null) {
            return input;
        }
        // A string of exactly maxLength is not below the limit, so it still gets the dots: "abcde"
        // with 5 gives "abcde...". Longer input such as "abcdefgh" with 5 also gives "abcde...",
        // which is always maxLength + 3 characters.
        if (input.length() < maxLength) {
            return input;
        }

        return input.substring(0, maxLength) + "...";
    }

    /**
     * Drops anything before the first '{' and after the last '}', so a body such as "OK
     * {\"a\":1}\n" becomes {"a":1}. The body must contain both braces for the substring bounds to
     * be valid.
     */
    public static JSONObject parseJSONObj(String body) throws JSONException {
        body = body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1);

        return new JSONObject(body);
    }

    /**
     * Logs the whole root object, not just the failing level, so the log shows where the expected
     * property was missing.
     */
    public static void logInvalidStatusObj(String propName, JSONObject json) throws JSONException {
        SupportLog.log(
                "The '" + propName + "' property in the status update was invalid.\n\n" +
                        "Status Object: " + json.toString(4)
        );
    }

    /*
        Checks the status object for expected properties
    */
    public static boolean isValidStatusObj(JSONObject json) throws JSONException {
        // The getClass comparisons need an exact JSONObject or String, so a JSON null, a number or
        // an array at any level fails. Checks stop at the first bad level, and only that level's
        // name is logged.
        if(!json.has("Data") || json.get("Data").getClass() != JSONObject.class) {
            logInvalidStatusObj("Data", json);
            return false;
        }
        // Hierachy of obj's should be organized in this order
        JSONObject data = json.getJSONObject("Data");

        if(!data.has("Raw") || data.get("Raw").getClass() != JSONObject.class) {
            logInvalidStatusObj("Raw", json);
            return false;
        }
        JSONObject raw = data.getJSONObject("Raw");

        if(!raw.has("extended_data") || raw.get("extended_data").getClass() != JSONObject.class) {
            logInvalidStatusObj("Extended Data", json);
            return false;
        }
        JSONObject extendedData = raw.getJSONObject("extended_data");

        if(!extendedData.has("status") || extendedData.get("status").getClass() != String.class) {
            logInvalidStatusObj("Status", json);
            return false;
        }

        return true;
    }

    /**
     * Has three outcomes: an empty string when the status object is invalid, "Missing time" when
     * Raw lacks Time_utc, otherwise the Time_utc value. Time_utc is not part of isValidStatusObj's
     * checks, so it is checked here separately.
     */
    public static String parseTimeUTC(JSONObject json) throws JSONException {
        String timeUtc = "";

        if (isValidStatusObj(json)) {
            JSONObject data = json.getJSONObject("Data");
            JSONObject raw = data.getJSONObject("Raw");

            if (raw.has("Time_utc")) {
                timeUtc = raw.getString("Time_utc");
            } else {
                SupportLog.log("Failed to parse time utc, status update did not have the 'Time_utc' property.");
                return "Missing time";
            }
        }

        return timeUtc;
    }

    /**
     * Returns null for an invalid status object. Otherwise the status field is a string holding
     * JSON, which is parsed again here, and text that is not a JSON object throws JSONException to
     * the caller.
     */
    public static JSONObject parseStatusObj(JSONObject json) throws JSONException {
        JSONObject statusObj = null;

        if(isValidStatusObj(json)) {
            JSONObject data = json.getJSONObject("Data");
            JSONObject raw = data.getJSONObject("Raw");
            JSONObject ext = raw.getJSONObject("extended_data");
            String statusStr = ext.getString("status");
            statusObj = new JSONObject(statusStr);
        }

        return statusObj;
    }

    /**
     * Doors is an object whose values each describe one group; each value must itself be an
     * object, or getJSONObject throws. The key names are not used, only the Group field inside
     * each value.
     */
    public static ArrayList<Group> parseGroups(JSONObject json) throws JSONException {
        ArrayList<Group> groups = new ArrayList<>();

        if(!json.has("Doors") || json.get("Doors").getClass() != JSONObject.class) {
            logInvalidStatusObj("Doors", json);
            return groups;
        }
        JSONObject jsonObjDoors = json.getJSONObject("Doors");

        Iterator<String> groupKeys = jsonObjDoors.keys();

        while(groupKeys.hasNext()){
            String groupKey = groupKeys.next();
            JSONObject group = jsonObjDoors.getJSONObject(groupKey);

            // A group without "Group" stops the whole parse and returns only the groups read
            // before it, so a single bad entry shortens the list.
            if(!group.has("Group")) {
                logInvalidStatusObj("Group", json);
                return groups;
            }
            Group newGroup = new Group();
            newGroup.setId(group.getInt("Group"));

            if(group.has("ID")) newGroup.setCawId(group.getInt("ID"));
            if(group.has("Name")) newGroup.setName(group.getString("Name"));
            if(group.has("DoorStatus")) newGroup.setDoorStatus(group.getInt("DoorStatus"));
            if(group.has("LockStatus")) newGroup.setLockStatus(group.getInt("LockStatus"));

            // The zero-date text is skipped so that it never becomes an open time. A value that
            // doesn't fit the millisecond pattern is logged, and setOpenTime is not called.
            if(group.has("OpenTime")){
                String openTime = group.getString("OpenTime");
                if(!openTime.equals("0001-01-01T00:00:00Z")){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        newGroup.setOpenTime(sdf.parse(openTime).getTime());
                    } catch (ParseException e) {
                        SupportLog.log(e);
                    }
                }
            }

            if(group.has("InPowerFail")) newGroup.setInPowerFail(group.getBoolean("InPowerFail"));
            if(group.has("InHoldOpen")) newGroup.setInHoldOpen(group.getBoolean("InHoldOpen"));
            if(group.has("CancelHoldOpen")) newGroup.setCancelHoldOpen(group.getInt("CancelHoldOpen"));

            // This field arrives as one int, not an array, so it is wrapped in a one-element array
            // and goes through the same evaluateEnum path as the array fields below.
            if(group.has("DoorClosedSensorEnum")) {
                int sensorEnum = group.getInt("DoorClosedSensorEnum");
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(sensorEnum);
                evaluateEnum(newGroup, jsonArray, "Door Sensor", Constants.INPUT_ENUM_DOOR_SENSOR);
            }
            if(group.has("Switch1Enum"))                     evaluateEnum(newGroup, group.getJSONArray("Switch1Enum"),       "Switch 1",                     Constants.INPUT_ENUM_SWITCH_1);
            if(group.has("Switch2Enum"))                     evaluateEnum(newGroup, group.getJSONArray("Switch2Enum"),       "Switch 2",                     Constants.INPUT_ENUM_SWITCH_2);
            if(group.has("Button1Enum"))                     evaluateEnum(newGroup, group.getJSONArray("Button1Enum"),       "Button 1",                     Constants.INPUT_ENUM_BUTTON_1);
            if(group.has("Button2Enum"))                     evaluateEnum(newGroup, group.getJSONArray("Button2Enum"),       "Button 2",                     Constants.INPUT_ENUM_BUTTON_2);
            if(group.has("DeadboltEnum"))                    evaluateEnum(newGroup, group.getJSONArray("DeadboltEnum"),      "Dead Bolt",                    Constants.INPUT_ENUM_DEAD_BOLT);
            if(group.has("IHSButtonEnum"))                   evaluateEnum(newGroup, group.getJSONArray("IHSButtonEnum"),     "Inter-Hub Signal Button",      Constants.INPUT_ENUM_IHS);
            if(group.has("RteEnum"))                         evaluateEnum(newGroup, group.getJSONArray("RteEnum"),           "Request to Exit",              Constants.INPUT_ENUM_RTE);

            groups.add(newGroup);
        }

        return groups;
    }

    /*
        Adds an input to the group for every enum value in the array.
        Groups 33/34 accept enum values 1-4 as input numbers, groups 35-66 map
        their enum values through the expander enum lists, all other groups accept 1 or 2.
    */
    private static void evaluateEnum(Group group, JSONArray jsonArray, String inputName, int inputType) throws JSONException {
        // Adds one Input for each array element, including elements whose value maps to no input
        // number; an empty array adds none.
        Input newInput;
        for(int i = 0; i < jsonArray.length(); i++){
            newInput = getInputEnum(jsonArray.getInt(i), group.getId(), inputName, inputType);
            group.addInput(newInput);
        }
    }

    /**
     * For example, group 33 with enum 3 gets input number 3, and group 10 with enum 3 gets none;
     * in both cases the Input is still returned with its group, name and type.
     */
    private static Input getInputEnum(int enumValue, int groupId, String inputName, int type){
        Input input = new Input(groupId, inputName, type);

        if(groupId == 33 || groupId == 34){
            if(enumValue == 1 || enumValue == 2 || enumValue == 3 || enumValue == 4){
                input.setInputNum(enumValue);
            }
        } else if (groupId >= 35 && groupId <= 66){
            // Input 1 is checked first, so a value found in both expander lists becomes input 1.
            if(Constants.EXPANDER_INPUT_1_ENUMS.contains(enumValue))
                input.setInputNum(1);
            else if(Constants.EXPANDER_INPUT_2_ENUMS.contains(enumValue))
                input.setInputNum(2);
        } else {
            if(enumValue == 1 || enumValue == 2){
                input.setInputNum(enumValue);
            }
        }

        return input;
    }

    public static ArrayList<Module> parseModules(JSONObject json) throws JSONException {
        ArrayList<Module> modules = new ArrayList<>();

        // Modules must be an exact JSONArray, and every element must be an object, or
        // getJSONObject throws.
        if(!json.has("Modules") || json.get("Modules").getClass() != JSONArray.class) {
            logInvalidStatusObj("Modules", json);
            return modules;
        }
        JSONArray jsonArrModules = json.getJSONArray("Modules");

        for (int i = 0; i < jsonArrModules.length(); i++) {
            JSONObject module = jsonArrModules.getJSONObject(i);

            // As in parseGroups, a module without "Group" ends the parse and returns the modules
            // read so far.
            if(!module.has("Group")) {
                logInvalidStatusObj("Group", json);
                return modules;
            }

            Module newModule = new Module();
            newModule.setGroupId(module.getInt("Group"));
            if(module.has("Address"))       newModule.setAddress(module.getString("Address"));
            if(module.has("Serial"))        newModule.setSerial(module.getString("Serial"));
            if(module.has("Version"))       newModule.setVersion(module.getString("Version"));
            if(module.has("PID"))           newModule.setPid(module.getInt("PID"));
            if(module.has("InPowerFail"))   newModule.setInPowerFail(module.getBoolean("InPowerFail"));
            if(module.has("Troubled"))      newModule.setTroubled(module.getBoolean("Troubled"));

            if(module.has("LastContact")){
                String lastContactTime = module.getString("LastContact");
                // The same rule as OpenTime in parseGroups: the zero date is skipped, and text
                // that doesn't fit the pattern is logged without calling setLastContact.
                if(!lastContactTime.equals("0001-01-01T00:00:00Z")){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        newModule.setLastContact(sdf.parse(lastContactTime).getTime());
                    } catch (ParseException e) {
                        SupportLog.log(e);
                    }
                }
            }

            if(module.has("IsDisplay"))     newModule.setDisplay(module.getBoolean("IsDisplay"));
            if(module.has("IsPinInput"))    newModule.setPinInput(module.getBoolean("IsPinInput"));
            if(module.has("Errors"))        newModule.setErrors(module.getInt("Errors"));
            if(module.has("FromConfig"))    newModule.setFromConfig(module.getBoolean("FromConfig"));

            // The nested key is read only when Key is a real object; a JSON null or any other type
            // leaves the module without a key. Each key field is optional and set only when
            // present.
            if(module.has("Key") && module.get("Key").getClass() == JSONObject.class){
                JSONObject key = module.getJSONObject("Key");
                CyberKey cyberKey = new CyberKey();

                if(key.has("Serial"))           cyberKey.setSerial(key.getString("Serial"));
                if(key.has("PID"))              cyberKey.setPid(key.getInt("PID"));
                if(key.has("SWV"))              cyberKey.setSwv(key.getInt("SWV"));
                if(key.has("Build"))            cyberKey.setBuild(key.getInt("Build"));
                if(key.has("VoltPercent"))      cyberKey.setVoltPercent(key.getInt("VoltPercent"));
                if(key.has("Voltage"))          cyberKey.setVoltage(key.getInt("Voltage"));
                if(key.has("IsProgrammer"))     cyberKey.setIsProgrammer(key.getBoolean("IsProgrammer"));
                if(key.has("IsGrandMaster"))    cyberKey.setIsGrandMaster(key.getBoolean("IsGrandMaster"));
                if(key.has("Status"))           cyberKey.setStatus(key.getInt("Status"));
                if(key.has("ScriptVersion"))    cyberKey.setScriptVersion(key.getInt("ScriptVersion"));
                if(key.has("IsTroubled"))       cyberKey.setIsTroubled(key.getBoolean("IsTroubled"));

                newModule.setKey(cyberKey);
            }

            modules.add(newModule);
        }

        return modules;
    }

    /*
    This function sets:
    located groups troubled and errors property based on parsed troubled modules
    */
    public static void setGroupModuleValues(ArrayList<Group> groups, ArrayList<Module> modules) {
        // Each module updates only the first group with a matching id. Modules with a group id of
        // 0 or less are ignored. The cost is modules × groups. A group keeps a flag once any of
        // its modules sets it.
        for (int i = 0; i < modules.size(); i++) {
            int modGroupId = modules.get(i).getGroupId();

            if (modGroupId > 0) {
                for (int j = 0; j < groups.size(); j++) {
                    int groupId = groups.get(j).getId();

                    if (groupId == modGroupId) {
                        groups.get(j).setHasModuleTroubled(groups.get(j).hasModuleTroubled() || modules.get(i).isTroubled());
                        // An error count of 0 or less does not set the errors flag.
                        groups.get(j).setHasModuleErrors(groups.get(j).hasModuleErrors() || modules.get(i).getErrors() > 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The listener runs once: on the first layout pass it removes itself and fades in the children
     * that exist at that moment. Child i fades over 200 ms after a delay of i × 50 ms, so the
     * fifth child (i = 4) starts at 200 ms and is fully shown at 400 ms. Items bound later are not
     * animated. It must be added to this same RecyclerView's ViewTreeObserver, the observer it
     * removes itself from.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener getOnGlobalLayoutListener(final RecyclerView recyclerView){
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this); // remove the observer so the runnable is called just once during inflation

                for (int i = 0, size = recyclerView.getChildCount(); i < size; i++) {
                    View child = recyclerView.getChildAt(i);
                    child.setAlpha(0);
                    child.animate().alpha(1).setDuration(200).setStartDelay(i * 50 /* some delay between items */).start();
                }
            }
        };
    }

    /**
     * The same one-shot fade as the RecyclerView version, but for one view with no delay; it must
     * be added to this view's own ViewTreeObserver.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener getOnGlobalLayoutListener(final View view){
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this); // remove the observer so the runnable is called just once during inflation
                view.setAlpha(0);
                view.animate().alpha(1).setDuration(200).setStartDelay(0).start();
            }
        };
    }

    /**
     * Walks the tree depth-first, setting each view before its children, so a whole subtree ends
     * up with the same enabled state.
     */
    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Returns time ago as a string from now, ie: a minute ago, 2 minutes ago,
     * yesterday etc.
     */
    public static String getTimeAgo(long time) {
        // Convert seconds since epoch to millis since epoch
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();

        // If time is in the future or not positive
        if (time > now || time <= 0) {
            return Constants.JUST_NOW;
        }

        // Calculate difference in milliseconds
        long diff = now - time;

        // For example, a difference of 45 minutes gives "45 minutes ago", 70 minutes gives "an
        // hour ago", and 150 minutes (9,000,000 ms) gives 9,000,000 / 3,600,000 = 2, so "2 hour(s)
        // ago". Integer division truncates each count.
        if (diff < MINUTE_MILLIS) {
            return Constants.JUST_NOW;
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hour(s) ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            // From 48 hours on, the count is whole days: a difference of 71 hours gives "2 day(s)
            // ago".
            return diff / DAY_MILLIS + " day(s) ago";
        }
    }

    /**
     * Inserts "UTC" before the offset, the last word (Z: +hhmm or -hhmm): "X -0500" becomes "X UTC-0500".
     */
    public static String addUtcTimezoneToDateTime(String datetime){
        // With no space in the text, lastIndexOf returns -1, indexOffset becomes 0, and "UTC" goes
        // in front of the whole string.
        int indexOffset = datetime.lastIndexOf(' ') + 1;
        String firstPart = datetime.substring(0, indexOffset);
        String lastPart = datetime.substring(indexOffset);

        return firstPart + "UTC" + lastPart;
    }


    public static byte[] intToByteArray( int num, int numByteLength){
        // Allocates exactly Integer.BYTES, the four bytes putInt needs.
        return intToByteArray(num, numByteLength, Integer.BYTES);
    }
    /**
     * putInt needs at least four bytes of room, so a bytesToAllocate below 4 throws
     * BufferOverflowException. numByteLength runs from 1 to 4.
     */
    public static byte[] intToByteArray( int num, int numByteLength, int bytesToAllocate){
        byte[] bytes = new byte[numByteLength];
        // ByteBuffer writes the int big-endian into its first four bytes, and the copy then takes
        // the last numByteLength of them, the low bytes. With numByteLength 2, 0x00001234 becomes
        // [00 00 12 34], and bytes 2 to 3 give [12 34].
        System.arraycopy(ByteBuffer.allocate(bytesToAllocate).putInt(num).array(), Integer.BYTES - numByteLength, bytes, 0, numByteLength);
        return bytes;
    }

    /**
     * Only the low hexByteLength bytes are kept, so higher bytes are dropped: 300 (0x12C) with
     * length 1 encodes the single byte 0x2C.
     */
    public static String intToHex(int num, int hexByteLength){
        return Util.bytes2hex(intToByteArray(num, hexByteLength));
    }

    /**
     * Any failure, such as text that is not a decimal int, is logged, and the input string is
     * returned unchanged, so "abc" gives back "abc".
     */
    public static String intToHex(String num, int hexByteLength){
        try {
            return Util.bytes2hex(intToByteArray(Integer.parseInt(num), hexByteLength));
        } catch (Exception e){
            SupportLog.log(e);
            return num;
        }
    }

    /**
     * Returns the icon for a specific event based on its type.
     */
    public static int getDrawableFromEventType(int type){
        // Maps event type codes to drawables in groups that share an icon; any code not listed,
        // negative ones included, falls through to the default icon.
        switch (type){
            case 3:
            case 520:
            case 522:
            case 523:
            case 524:
            case 525:
            case 526:
                return R.drawable.icon_network;

            case 4:
            case 511:
                return R.drawable.icon_support;

            case 5:
            case 502:
            case 503:
            case 504:
            case 529:
                return R.drawable.icon_config_1;

            case 514:
            case 527:
                return R.drawable.icon_config_2;

            case 501:
            case 512:
            case 521:
            case 528:
            case 531:
                return R.drawable.icon_x;

            case 505:
            case 506:
                return R.drawable.icon_clock;

            case 507:
            case 508:
                return R.drawable.icon_memory;

            case 509:
            case 510:
                return R.drawable.icon_usb_2;

            case 532:
            case 533:
                return R.drawable.icon_rfid;

            case 534:
            case 535:
                return R.drawable.icon_flash;

            case 536:
            case 537:
            case 538:
            case 539:
            case 540:
            case 541:
            case 542:
                return R.drawable.icon_keypad;

            case 547:
            case 548:
            case 549:
            case 550:
            case 551:
            case 552:
            case 553:
            case 554:
            case 555:
            case 556:
            case 557:
            case 558:
                return R.drawable.icon_key;

            case 572:
            case 573:
            case 579:
            case 597:
                return R.drawable.icon_exit;

            case 574:
            case 582:
            case 584:
            case 585:
            case 586:
            case 587:
                return R.drawable.icon_door;

            case 575:
            case 578:
            case 580:
                return R.drawable.icon_door_open;

            case 576:
            case 577:
            case 583:
            case 588:
            case 589:
            case 590:
                return R.drawable.icon_event_2;

            case 581:
                return R.drawable.icon_lock;

            case 592:
            case 593:
            case 594:
            case 595:
            case 596:
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 607:
            case 608:
            case 609:
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
                return R.drawable.icon_input;

            default:
                return R.drawable.icon;
        }
    }
}
