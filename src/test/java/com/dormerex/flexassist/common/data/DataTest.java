/*
 * Feeds controller events to MainActivity as broadcasts, then runs the app's own async tasks for
 * the System, single view and Events pages and checks what they read back from Room: the parsed
 * status, the grouped events and their count, and the rules for stale status and for old or excess
 * events. receive() builds the JSON envelope MainActivity reads and idles the main looper after
 * each broadcast, so the work of each one is queued before the next. result() hands a task a
 * callback and waits for the value it delivers. Rows the tests set up directly are written from a
 * separate thread.
 */
package com.dormerex.flexassist.common.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.EventGroup;
import com.dormerex.flexassist.common.data.models.Group;
import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.room.AppDatabase;
import com.dormerex.flexassist.common.data.room.entities.EventEntity;
import com.dormerex.flexassist.common.data.room.entities.SystemEntity;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.events.tasks.EventsAsyncTask;
import com.dormerex.flexassist.events.tasks.results.GetEventsCountResult;
import com.dormerex.flexassist.events.tasks.results.GetEventsDataResult;
import com.dormerex.flexassist.settings.SettingsActivity;
import com.dormerex.flexassist.singleview.tasks.SingleViewAsyncTask;
import com.dormerex.flexassist.singleview.tasks.results.GetSingleViewDataResult;
import com.dormerex.flexassist.system.tasks.SystemAsyncTask;
import com.dormerex.flexassist.system.tasks.results.GetSystemDataResult;
import com.dormerex.stubs.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4's rules through the app's own tasks, fed as the controller's events reach MainActivity. */
public class DataTest extends AppTest {
    /**
     * A fixed controller status: serial FX2D0001, three package versions, memory use 41.5, one
     * door in group 33, and two modules in group 33, of which only the first is troubled and
     * neither has errors.
     */
    private static final String STATUS = "{\"CAW\":{\"Server\":\"localhost\",\"Serial\":\"FX2D0001\",\"Account\":7,\"AccountName\":\"Data\"},"
            + "\"PackageVersions\":[{\"NAME\":\"g2-flexII-core\",\"VERS\":\"3-12\"},{\"NAME\":\"g2-flexII-sys\",\"VERS\":\"2-7\"},"
            + "{\"NAME\":\"g2-flexII-vpagent\",\"VERS\":\"1-4\"}],\"ContAFW\":\"1.4.2\",\"ContBFW\":\"1.4.3\",\"MemUsage\":41.5,"
            + "\"Doors\":{\"33\":{\"Group\":33,\"ID\":101,\"Name\":\"Front\",\"DoorStatus\":3,\"LockStatus\":1,\"RteEnum\":[4]}},"
            + "\"Modules\":[{\"Group\":33,\"Address\":\"33\",\"Serial\":\"RF1\",\"Version\":\"2.1.0\",\"PID\":114,\"Troubled\":true,\"Errors\":0},"
            + "{\"Group\":33,\"Address\":\"34\",\"Serial\":\"RF2\",\"Version\":\"2.1.0\",\"PID\":114,\"Troubled\":false,\"Errors\":0}]}";

    @Test
    public void statusStoredAndReadBackUntilTooOld() throws Exception {
        MainActivity main = launch();
        // Type 2 with the status string in extended_data is the event that makes the app store the
        // status.
        receive(main, 2, 0, new JSONObject().put("status", STATUS));

        // The System and Groups pages' read.
        GetSystemDataResult system = result(cb -> new SystemAsyncTask(main, cb), TaskTypes.GetSystemData);
        assertTrue(system.getMessage(), system.isSuccess());
        SystemData data = system.getData();
        assertEquals("FX2D0001", data.getSerial());
        // The groups come back as 33, the door's group, followed by group 0.
        assertEquals("[33, 0]", ids(data.getGroups()));
        assertEquals(41.5f, data.getRam().get(Constants.RAM_IN_USE), 0.01f);
        assertEquals("3-12", data.getVersionCore());
        // Version info comes from PackageVersions, and the first module sets the troubled flag.
        assertTrue(data.hasVersionInfo() && data.isConfigApplied() && data.moduleTroubledExists());
        // Both modules report zero errors, so no module error is found.
        assertFalse(data.moduleErrorExists());

        // The single view's read of the same status.
        GetSingleViewDataResult single = result(cb -> new SingleViewAsyncTask(33, main, cb), TaskTypes.GetSingleViewData);
        assertTrue(single.getMessage(), single.isSuccess());
        assertEquals("[33, 0]", ids(single.getGroups()));
        assertEquals("RF1", single.getModules().get(0).getSerial());
        // The door keeps the trouble of its first module though its second is healthy.
        assertTrue(single.getGroups().get(0).hasModuleTroubled());
        assertEquals("1.4.3", single.getContBFW());

        // A status last stored more than 30 s ago is dropped, so the pages find none.
        SystemEntity old = new SystemEntity();
        old.json = data.getJson();
        old.lastModified = new Date(System.currentTimeMillis() - 31000);
        inBackground(() -> AppDatabase.getAppDatabase(app).systemDao().insert(old));
        system = result(cb -> new SystemAsyncTask(main, cb), TaskTypes.GetSystemData);
        assertFalse(system.isSuccess());
        assertEquals(Constants.ERROR_SYSTEM_DATA_NOT_FOUND, system.getMessage());
    }

    @Test
    public void eventsStoredTrimmedListedCountedAndDeleted() throws Exception {
        MainActivity main = launch();
        long now = System.currentTimeMillis();
        // An event from 40 days ago; then the controller's status and two events as MainActivity receives them.
        inBackground(() -> AppDatabase.getAppDatabase(app).eventDao().insert(entity(34, now - 40L * 24 * 3600 * 1000)));
        receive(main, 2, 0, new JSONObject().put("status", STATUS));
        // Type 504 in group 0 and type 575 in group 33 stand for the two events MainActivity
        // stores.
        receive(main, 504, 0, new JSONObject());
        receive(main, 575, 33, new JSONObject().put("input", 4));

        // Listed grouped by id, with the mapped title and category stored; the month-old one is gone.
        GetEventsDataResult listed = result(cb -> new EventsAsyncTask(main, cb), TaskTypes.GetEventsData);
        assertTrue(listed.isSuccess());
        List<EventGroup> groups = listed.getData();
        // Only the two received events remain; the 40-day-old row is gone.
        assertEquals(2, groups.size());
        Event startup = groups.get(0).getItems().get(0);
        Event input = groups.get(1).getItems().get(0);
        // Group, title and category are joined into one string, so a single assertion checks the
        // whole mapping.
        assertEquals("0 System Startup Success", startup.getGroupId() + " " + startup.getTitle() + " " + startup.getCategory());
        assertEquals("33 Input Normal", input.getGroupId() + " " + input.getTitle() + " " + input.getCategory());

        // 1100 older events of group 33: the newest 1000 of all are kept, and the group's ten newest show in its single view.
        inBackground(() -> AppDatabase.getAppDatabase(app).runInTransaction(() -> {
            for (int i = 1; i <= 1100; i++)
                AppDatabase.getAppDatabase(app).eventDao().insert(entity(33, now - i * 60000L));
        }));
        GetEventsCountResult count = result(cb -> new EventsAsyncTask(main, cb), TaskTypes.GetEventsCount);
        // The count must come back as 1000, the cap, not 1102.
        assertEquals(1000, count.getCount());
        GetSingleViewDataResult single = result(cb -> new SingleViewAsyncTask(33, main, cb), TaskTypes.GetSingleViewData);
        ArrayList<Event> recent = single.getRecentEvents();
        assertEquals(10, recent.size());
        // The newest event of group 33 is the received 575 event titled Input; rows i = 1 to 9
        // follow it, newest first.
        assertEquals("Input", recent.get(0).getTitle());
        for (int i = 1; i < 10; i++)
            assertEquals(now - i * 60000L, recent.get(i).getTimeInMs());

        // Settings counts them and deletes them all.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings screen must show the capped total against the cap.
        Activity settings = settings(shadowOf(main).getNextStartedActivity(), "Total Events: 1000/1000");
        settings.findViewById(R.id.delete_all_events_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deleting, the settings activity finishes and starts itself again; that new intent
        // is checked for a total of 0.
        waitFor(settings::isFinishing, 10000);
        settings(shadowOf(settings).getNextStartedActivity(), "Total Events: 0/1000");
    }

    /** The hex of an int gives its low bytes, as many as asked for. */
    @Test
    public void intToHexOfEveryLength() {
        // Each length n keeps the last 2n hex digits: 4 gives 12345678, 3 gives 345678, 2 gives
        // 5678 and 1 gives 78.
        assertEquals("12345678 345678 5678 78", FlexAssistUtilities.intToHex(0x12345678, 4) + " " + FlexAssistUtilities.intToHex(0x12345678, 3)
                + " " + FlexAssistUtilities.intToHex(0x12345678, 2) + " " + FlexAssistUtilities.intToHex(0x12345678, 1));
    }

    /** The controller's event JSON, delivered to MainActivity as FlexService forwards it; MainActivity's task is queued before the next. */
    private static void receive(MainActivity main, int type, int group, JSONObject details) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject raw = new JSONObject().put("type", type).put("group", group).put("config_id", "cfg-0001").put("person_id", 0)
                .put("cyberkey_serial", "").put("port_index", 0).put("extended_data", details).put("Time_utc", "2025-01-01T00:00:00.000Z");
        // Timestamp is in whole seconds, now / 1000, while the event itself sits under Data.Raw.
        String json = new JSONObject().put("Timestamp", now / 1000).put("Data", new JSONObject().put("Raw", raw)).toString();
        main.sendBroadcast(new Intent(Constants.MAIN_ACT_ACTION_RESPONSE).putExtra(Constants.TAG_EVENT, json));
        // Idling runs the receiver now, so its task is queued before the next event is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a task as the app does and waits for what it hands its callback. */
    private static <T> T result(Function<TaskCallback<T>, AsyncTask<TaskTypes, ?, ?>> task, TaskTypes type) {
        // The callback may run off the test thread, so the value goes through an AtomicReference;
        // a task that delivers null is indistinguishable from one that has not finished, and the
        // wait then times out.
        AtomicReference<T> result = new AtomicReference<>();
        task.apply(new TaskCallback<T>() {
            @Override
            public void onComplete(T data) {
                result.set(data);
            }
        }).execute(type);
        waitFor(() -> result.get() != null, 10000);
        return result.get();
    }

    private Activity settings(Intent intent, String total) throws Exception {
        // The intent must target SettingsActivity before it is launched.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = AndroidHost.launch(intent).get();
        // The total line fills in asynchronously, so the test waits for the exact text.
        waitFor(() -> total.equals(((TextView) settings.findViewById(R.id.num_events_text)).getText().toString()), 10000);
        return settings;
    }

    /** Room refuses the main thread; set-up rows are written from another. */
    private static void inBackground(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        // join() makes the set-up rows exist before the test goes on.
        thread.join();
    }

    private static EventEntity entity(int group, long time) {
        // Type 575 with title Input and category Normal matches what the app stored for the
        // received 575 event.
        EventEntity entity = new EventEntity();
        entity.groupId = group;
        entity.type = 575;
        entity.title = "Input";
        entity.category = "Normal";
        entity.details = "{}";
        entity.dateTime = new Date(time);
        return entity;
    }

    private static String ids(List<Group> groups) {
        List<Integer> ids = new ArrayList<>();
        for (Group group : groups)
            ids.add(group.getId());
        // Gives the group ids in list order, such as "[33, 0]".
        return ids.toString();
    }
}
