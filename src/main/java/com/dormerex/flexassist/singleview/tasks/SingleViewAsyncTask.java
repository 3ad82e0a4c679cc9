/*
 * Runs background work for one group's single view: every run first calls the system and event
 * validation DAO methods, then dispatches on the first task type, and GetSingleViewData is the
 * only type it handles. That path loads the group's recent events, parses the stored system JSON
 * status into groups and modules, links them, appends a System Inputs group, and wraps all of it
 * with the ContAFW and ContBFW strings in a GetSingleViewDataResult. An unset group ID, a missing
 * system row or a JSONException becomes an unsuccessful result with a message instead of an
 * exception.
 */
package com.dormerex.flexassist.singleview.tasks;

import android.app.Activity;

import com.dormerex.cyberlib.async.AbstractAsyncTask;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.Group;
import com.dormerex.flexassist.common.data.models.Module;
import com.dormerex.flexassist.common.data.room.AppDatabase;
import com.dormerex.flexassist.common.data.room.entities.EventEntity;
import com.dormerex.flexassist.common.data.room.entities.SystemEntity;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.singleview.tasks.results.GetSingleViewDataResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleViewAsyncTask extends AbstractAsyncTask<TaskTypes, TaskResult> {
    /**
     * Built from the application context rather than the Activity, and used by every query this
     * task makes on its background thread.
     */
    private final AppDatabase db;
    /**
     * The group whose events are loaded; -1 marks an unset ID and makes GetSingleViewData fail
     * before it reads events or system data.
     */
    private int groupId;

    public SingleViewAsyncTask(int groupId, Activity context, IASyncTaskCallback callback) {
        super(callback);
        this.db = AppDatabase.getAppDatabase(context.getApplicationContext());
        this.groupId = groupId;
    }

    @Override
    protected TaskResult doInBackground(TaskTypes... params) {
        // Only the first argument is used; executing with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        TaskTypes task = params[0];

        // Validation comes before the switch, so it also runs for task types that are then
        // rejected as Invalid command.
        if (!validateSystemInDb()) {
            return new TaskResult(false, "Unable to validate system database.");
        }

        if (!validateEventsInDb()) {
            return new TaskResult(false, "Unable to validate events db.");
        }

        switch (task) {
            case GetSingleViewData:
                return executeGetSingleViewData();
            default:
                return new TaskResult(false, "Invalid command.");
        }
    }

    /**
     * Returns a failure result for an unset group, a missing system row or malformed JSON, and a
     * success result carrying all parsed data otherwise.
     */
    private GetSingleViewDataResult executeGetSingleViewData() {
        if (groupId == -1) {
            return new GetSingleViewDataResult(false, "Group ID was not set.");
        }

        // Events are read before the system row is checked, so this query still runs when the
        // result later fails for missing system data.
        ArrayList<Event> recentEvents = getRecentEvents();

        SystemEntity systemEntity = db.systemDao().getSystemEntity();
        if (systemEntity == null) {
            return new GetSingleViewDataResult(false, Constants.ERROR_SYSTEM_DATA_NOT_FOUND);
        }

        try {
            JSONObject jsonObject = new JSONObject(systemEntity.json);
            JSONObject statusObj = FlexAssistUtilities.parseStatusObj(jsonObject);

            ArrayList<Group> groups = FlexAssistUtilities.parseGroups(statusObj);
            ArrayList<Module> modules = FlexAssistUtilities.parseModules(statusObj);
            // Module values are linked before the extra group is appended, so the System Inputs
            // group is never matched against parsed modules.
            FlexAssistUtilities.setGroupModuleValues(groups, modules);
            // Always the last element of the list, built with ID_SYSTEM_INPUTS and zero for both
            // numeric arguments.
            groups.add(new Group("System Inputs", Constants.ID_SYSTEM_INPUTS, 0, 0));

            // Both stay empty unless the status has both keys, so a status with only ContAFW still
            // yields two empty strings.
            String contAFW = "";
            String contBFW = "";

            if (statusObj.has("ContAFW") && statusObj.has("ContBFW")) {
                contAFW = statusObj.getString("ContAFW");
                contBFW = statusObj.getString("ContBFW");
            }

            return new GetSingleViewDataResult(true, "Success!", groups,
                    modules, recentEvents, contAFW, contBFW);
        } catch (JSONException e) {
            SupportLog.log(e);
            return new GetSingleViewDataResult(false,
                    "Parsing status error: " + e.getMessage());
        }
    }

    /**
     * Requests RECENT_EVENTS_COUNT events for this group from the DAO and wraps each returned
     * entity in an Event, keeping the DAO's order; no rows gives an empty list.
     */
    private ArrayList<Event> getRecentEvents() {
        List<EventEntity> recentEventEntities = db.eventDao().getRecentEvents(groupId, Constants.RECENT_EVENTS_COUNT);
        // The capacity only presizes the list; its size equals the number of entities returned.
        ArrayList<Event> recentEvents = new ArrayList<Event>(Constants.RECENT_EVENTS_COUNT);

        for (int i=0; i<recentEventEntities.size(); i++) {
            Event event = new Event(recentEventEntities.get(i));
            recentEvents.add(event);
        }

        return recentEvents;
    }

    private boolean validateSystemInDb() {
        db.systemDao().validateSystem();
        return true;
    }

    /**
     * Makes a count-based call with MAX_EVENT_COUNT and a date-based call with a cutoff one
     * calendar month before now, and returns true without checking what either did.
     */
    private boolean validateEventsInDb() {
        Calendar cal = Calendar.getInstance();
        // Calendar.add also steps the year back when starting from January, and clamps the day of
        // month when the previous month is shorter.
        cal.add(Calendar.MONTH, -1);
        Date oneMonthAgo = cal.getTime();
        // This count-based call runs before the date-based one.
        db.eventDao().validateEvents(Constants.MAX_EVENT_COUNT);
        db.eventDao().validateEvents(oneMonthAgo);
        return true;
    }
}
