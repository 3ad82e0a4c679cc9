/*
 * Runs background operations on the stored system status record, chosen by the first task type:
 * inserting a record built from the JSON passed at construction, reading and parsing the stored
 * record into a SystemData model, or deleting every record. Before any of them it makes two system
 * validation DAO calls, one plain and one with a cutoff thirty seconds in the past. After the run
 * finishes or is cancelled it calls AppDatabase.destroyInstance. The get path fails with a message
 * when the row is missing, the status object is null, or any exception is thrown during parsing.
 */
package com.dormerex.flexassist.system.tasks;

import android.app.Activity;

import com.dormerex.cyberlib.async.AbstractAsyncTask;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Group;
import com.dormerex.flexassist.common.data.models.Module;
import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.room.AppDatabase;
import com.dormerex.flexassist.common.data.room.entities.SystemEntity;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.system.tasks.results.GetSystemDataResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemAsyncTask extends AbstractAsyncTask<TaskTypes, TaskResult> {
    /**
     * The JSON stored by AddSystemData; null when the two-argument constructor is used.
     */
    private String jsonToAdd;
    private final AppDatabase db;

    public SystemAsyncTask(String json, Activity context, IASyncTaskCallback callback) {
        super(callback);
        this.db = AppDatabase.getAppDatabase(context.getApplicationContext());
        this.jsonToAdd = json;
    }

    /**
     * Leaves jsonToAdd null, so AddSystemData from this constructor inserts a record whose json is
     * not set by this class.
     */
    public SystemAsyncTask(Activity context, IASyncTaskCallback callback) {
        super(callback);
        this.db = AppDatabase.getAppDatabase(context.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected TaskResult doInBackground(TaskTypes... params) {
        // get task used in this instance
        TaskTypes task = params[0];

        // Runs for every task type, including AddSystemData, so validation happens just before the
        // new record is inserted.
        if (!validateSystemInDb()) {
            return new TaskResult(false, "Unable to validate system database.");
        }

        switch (task) {
            case AddSystemData:
                return executeAddSystemData();
            case GetSystemData:
                return executeGetSystemData();
            case DeleteAllSystemData:
                return executeDeleteAllSystemData();
            default:
                return new TaskResult(false, "Invalid command.");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        AppDatabase.destroyInstance();
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        // super runs first, so the base class's post-execute handling of the result happens before
        // the database singleton is destroyed.
        AppDatabase.destroyInstance();
    }

    private TaskResult executeAddSystemData() {
        // Always reports success once insert returns; a failing insert throws instead of producing
        // a failure result.
        db.systemDao().insert(getSystemEntity());
        return new TaskResult(true, "Successfully inserted system data.");
    }

    private GetSystemDataResult executeGetSystemData() {
        SystemEntity systemEntity = db.systemDao().getSystemEntity();
        if (systemEntity == null) {
            return new GetSystemDataResult(false, Constants.ERROR_SYSTEM_DATA_NOT_FOUND);
        }

        SystemData data = new SystemData();

        try {
            data.setLastModified(systemEntity.lastModified);
            data.setJson(systemEntity.json);
            // A malformed string throws JSONException here, and the catch below turns it into a
            // Parsing status error result.
            JSONObject jsonObject = new JSONObject(systemEntity.json);
            data.setSystemTime(FlexAssistUtilities.parseTimeUTC(jsonObject));

            JSONObject statusObj = FlexAssistUtilities.parseStatusObj(jsonObject);

            // if the system status is null, return the error value.
            if (statusObj == null) {
                // Reported with its own error constant rather than the generic parsing message.
                return new GetSystemDataResult(false, Constants.ERROR_STATUS_UPDATE_INVALID_FORMAT);
            }

            if (statusObj.has("DiskUsage")) {
                // Treated as a percentage, with free as the remainder to 100: DiskUsage 37.5 gives
                // used 37.5 and free 62.5; a value above 100 gives a negative free share.
                float diskUsage = (float) statusObj.getDouble("DiskUsage");
                Map<String, Float> disk = new HashMap<>();
                disk.put(Constants.DISK_USED, diskUsage);
                disk.put(Constants.DISK_FREE, 100f - diskUsage);
                data.setDisk(disk);
            }

            if (statusObj.has("MemUsage")) {
                // Same split as disk: MemUsage 80 gives in-use 80 and free 20.
                float memUsage = (float) statusObj.getDouble("MemUsage");
                Map<String, Float> ram = new HashMap<>();
                ram.put(Constants.RAM_FREE, 100f - memUsage);
                ram.put(Constants.RAM_IN_USE, memUsage);
                data.setRam(ram);
            }

            ArrayList<Group> groups = FlexAssistUtilities.parseGroups(statusObj);
            ArrayList<Module> modules = FlexAssistUtilities.parseModules(statusObj);
            // Linking happens before System Inputs is appended, so that group never receives
            // module values and always ends the list.
            FlexAssistUtilities.setGroupModuleValues(groups, modules);
            groups.add(new Group("System Inputs", Constants.ID_SYSTEM_INPUTS, 0, 0));

            data.setGroups(groups);
            data.setModules(modules);

            if (statusObj.has("CurrentIP")) {
                String rawCurrentIp = statusObj.getString("CurrentIP");
                // Removes every occurrence of the addr: text; a value without it is stored
                // unchanged.
                String currentIp = rawCurrentIp.replace("addr:", "");
                data.setControllerIpAddress(currentIp);
            }

            // The instanceof check skips a PackageVersions value that is not an array instead of
            // letting getJSONArray throw.
            if (statusObj.has("PackageVersions") && statusObj.get("PackageVersions") instanceof JSONArray) {
                JSONArray jsonArray = statusObj.getJSONArray("PackageVersions");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // An element that is not an object throws here, and the outer catch fails the
                    // whole result.
                    JSONObject jsonLineItem = jsonArray.getJSONObject(i);

                    if (jsonLineItem.has("NAME") && jsonLineItem.has("VERS")) {
                        String name = jsonLineItem.getString("NAME");
                        String version = jsonLineItem.getString("VERS");

                        // Names must match exactly and case-sensitively; other packages are
                        // ignored, and a repeated name overwrites the earlier version.
                        if (name.equals("g2-flexII-core")) {
                            data.setVersionCore(version);
                        } else if (name.equals("g2-flexII-sys")) {
                            data.setVersionSys(version);
                        } else if (name.equals("g2-flexII-vpagent")) {
                            data.setVersionVpagent(version);
                        }
                    }
                }
            }

            // Both keys must be present; with only one of them, neither value is set on data.
            if (statusObj.has("ContAFW") && statusObj.has("ContBFW")) {
                data.setContAFW(statusObj.getString("ContAFW"));
                data.setContBFW(statusObj.getString("ContBFW"));
            }

            // A CAW value that is not an object is skipped; inside it every key is optional and
            // only the keys present are copied.
            if (statusObj.has("CAW") && statusObj.get("CAW") instanceof JSONObject) {
                JSONObject cawObj = statusObj.getJSONObject("CAW");
                if (cawObj.has("Server")) {
                    data.setNetworkServerUrl(cawObj.getString("Server"));
                }
                if (cawObj.has("Serial")) {
                    data.setSerial(cawObj.getString("Serial"));
                }
                if (cawObj.has("Account")) {
                    // getInt and getBoolean throw when the value cannot be read as that type,
                    // which fails the whole result through the outer catch.
                    data.setAccount(cawObj.getInt("Account"));
                }
                if (cawObj.has("AccountName")) {
                    data.setAccountName(cawObj.getString("AccountName"));
                }
                if (cawObj.has("TimeZoneIdx")) {
                    data.setTimezoneIdx(cawObj.getInt("TimeZoneIdx"));
                }
                if (cawObj.has("TimeZoneStr")) {
                    data.setTimezone(cawObj.getString("TimeZoneStr"));
                }
                if (cawObj.has("StrictEncMode")) {
                    data.setStrictEncMode(cawObj.getBoolean("StrictEncMode"));
                }
            }

            // Set unconditionally, whatever the status contains.
            data.setTitle("Flex II Controller");

            if (statusObj.has("BeepKeysLeftInKeyPad")) {
                data.setBeepKeysLeft(statusObj.getInt("BeepKeysLeftInKeyPad"));
            }

            if (statusObj.has("HolidayNow")) {
                data.setHolidayActive(statusObj.getBoolean("HolidayNow"));
            }

            if (statusObj.has("ActiveTamper")) {
                data.setTamperActive(statusObj.getBoolean("ActiveTamper"));
            }

            if (statusObj.has("Demo")) {
                data.setDemo(statusObj.getBoolean("Demo"));
            }
        } catch (Exception e) {
            SupportLog.log(e);
            return new GetSystemDataResult(false,
                    "Parsing status error: " + e.getMessage());
        }

        return new GetSystemDataResult(true, "Successfully retrieved system data!", data);
    }

    private TaskResult executeDeleteAllSystemData() {
        db.systemDao().deleteAll();

        return new TaskResult(true, "Successfully cleared all system data.");
    }

    /**
     * Computes a cutoff 30 seconds before the current time, makes the plain call and then the
     * cutoff call, and returns true without checking either outcome.
     */
    private boolean validateSystemInDb() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, -30);
        Date thirtySecondsAgo = cal.getTime();
        db.systemDao().validateSystem();
        db.systemDao().validateSystem(thirtySecondsAgo);
        return true;
    }

    /**
     * Builds a new entity stamped with the current time; json is only assigned when jsonToAdd is
     * non-null, otherwise it keeps the value SystemEntity starts with.
     */
    private SystemEntity getSystemEntity() {
        SystemEntity systemEntity = new SystemEntity();
        if (jsonToAdd != null) {
            systemEntity.json = jsonToAdd;
        }
        systemEntity.lastModified = new Date();
        return systemEntity;
    }
}
