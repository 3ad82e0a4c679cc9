/*
 * Drives the whole app under Robolectric through the base class's launch() and connect() and
 * checks what MainActivity shows: the page in its frame layout, the action bar title, the bottom
 * navigation, banners added to the window, the options menu's activities, and the rows the app
 * writes to its Room database. Every test calls launch() before connect(), because connect() sends
 * its intent through the activity controller that launch() stores. Pages load asynchronously, so
 * most checks go through waitFor with a timeout. A RecyclerView whose adapter has become a
 * different instance is taken as the sign that a page reloaded. The private helpers at the end
 * find the current page, wait for its list, reach the refresh listener, read the top banner and
 * query the database off the main thread.
 */
package com.dormerex.flexassist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.room.AppDatabase;
import com.dormerex.flexassist.common.data.room.entities.EventEntity;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.connect.ConnectFragment;
import com.dormerex.flexassist.events.EventsFragment;
import com.dormerex.flexassist.groups.GroupsFragment;
import com.dormerex.flexassist.settings.AboutActivity;
import com.dormerex.flexassist.settings.SettingsActivity;
import com.dormerex.flexassist.settings.TechSupportActivity;
import com.dormerex.flexassist.singleview.SingleViewFragment;
import com.dormerex.flexassist.system.SystemFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /** Job: attach → permission → the System page with the serial in the title and the bottom navigation; detach → the connect page. */
    @Test
    public void attachShowsSystemPageAndDetachShowsConnectPage() throws Exception {
        MainActivity main = launch();
        // connect() returns only once the title holds the serial, so the System page checks that
        // follow need no wait of their own.
        connect();
        assertTrue(page(main) instanceof SystemFragment);
        assertEquals("Flex Assistant: " + controller.getSerial(), main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_menu_view).getVisibility());

        // Nulling the field after detaching keeps stopHost from detaching the same controller a
        // second time, since it only detaches a non-null controller.
        controller.detach();
        controller = null;
        // The switch back to the connect page comes from the app reacting to the unplugging on the
        // main looper, so it is waited for.
        waitFor(() -> page(main) instanceof ConnectFragment, 5000);
        assertEquals("Flex Assistant", main.getSupportActionBar().getTitle().toString());
        // assertNotEquals accepts both GONE and INVISIBLE for the hidden navigation.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.nav_menu_view).getVisibility());

        // OK on an error dialog while disconnected stays on the connect page
        main.sendBroadcast(new Intent(Constants.MAIN_ACT_ACTION_RESPONSE).putExtra(Constants.TAG_EVENT, "not an event"));
        // The event extra is plain text rather than the JSON envelope the app parses, and that
        // makes the app show an error dialog; the 200 ms run lets the receiver handle the
        // broadcast before the latest alert dialog is fetched.
        runFor(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(300);
        assertTrue(page(main) instanceof ConnectFragment);
    }

    /** Job: bottom navigation, swipe and menu refresh, back from a single view, and the options menu's activities. */
    @Test
    public void navigationRefreshBackAndMenu() throws Exception {
        MainActivity main = launch();
        connect();
        View nav = main.findViewById(R.id.nav_menu_view);

        // Each tap on the bottom navigation swaps the fragment in the frame layout; list() then
        // waits for the new page's list.
        nav.findViewById(R.id.action_groups).performClick();
        RecyclerView groups = list(main, GroupsFragment.class);
        // The connected controller's status yields three group cards.
        assertEquals(3, groups.getAdapter().getItemCount());
        // A refresh sets a new adapter on the list, so the old instance is kept to compare
        // against.
        RecyclerView.Adapter<?> before = groups.getAdapter();
        // Calling the listener directly does what a pull-down gesture would, without simulating
        // touch events.
        swipeListener(main).onRefresh();
        waitFor(() -> groups.getAdapter() != before, 5000);

        nav.findViewById(R.id.action_events).performClick();
        RecyclerView events = list(main, EventsFragment.class);
        RecyclerView.Adapter<?> shown = events.getAdapter();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor(() -> events.getAdapter() != shown, 5000);
        // Once the reload has finished, the swipe layout's spinner must be off.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        // A refresh while the page is still opening stops its spinner too
        nav.findViewById(R.id.action_system).performClick();
        // The menu refresh comes right after the navigation tap, while the System page is still
        // loading; the spinner must be off at once, with no wait in between.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        waitFor(() -> page(main) instanceof SystemFragment, 5000);

        nav.findViewById(R.id.action_groups).performClick();
        // A view holder exists for position 0 only because list() waited until no layout was
        // pending; before that this call would return null.
        list(main, GroupsFragment.class).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> page(main) instanceof SingleViewFragment, 5000);
        // Back returns to the Groups page that opened the single view, not to the System page
        // shown before it.
        main.onBackPressed();
        waitFor(() -> page(main) instanceof GroupsFragment, 5000);

        // The two arrays pair up by index: each menu item with the activity it must start.
        int[] items = {R.id.action_technical_support, R.id.action_about, R.id.action_settings};
        Class<?>[] opened = {TechSupportActivity.class, AboutActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent started by its own click.
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Job: polling stores the status and the events, the special events show their banners, the page of their group refreshes. */
    @Test
    public void pollingStoresEventsShowsBannersAndRefreshesGroupPage() throws Exception {
        MainActivity main = launch();
        connect();
        // The status row is written by the app's polling after connect(); its json column must
        // contain the serial.
        String status = inBackground(() -> AppDatabase.getAppDatabase(app).systemDao().getSystemEntity().json);
        assertTrue(status, status.contains(controller.getSerial()));

        // The Events page of the system group, opened from its card on the Groups page.
        main.findViewById(R.id.nav_menu_view).findViewById(R.id.action_groups).performClick();
        RecyclerView groups = list(main, GroupsFragment.class);
        // Position 2 may be off screen, and the RecyclerView binds a holder only for laid-out
        // positions, so the list is scrolled and given 200 ms before the holder is looked up.
        groups.scrollToPosition(2);
        runFor(200);
        groups.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.groups_card_view_events_btn).performClick();
        RecyclerView events = list(main, EventsFragment.class);
        // The events button on that card opens the Events page with group 0 expanded.
        assertEquals(0, ((EventsFragment) page(main)).getExpandedGroupId());

        // Every view added to the window is recorded, so each banner is seen even when the next one replaces it.
        List<String> banners = new ArrayList<>();
        ((ViewGroup) main.getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof TextView)
                    banners.add(((TextView) child).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) { }
        });
        // The group's Events page must reload because of the new events, so its current adapter is
        // kept for comparison.
        RecyclerView.Adapter<?> before = events.getAdapter();
        // Eight changes on the controller, one for each banner in the expected list below.
        controller.setMemUsage(95);
        controller.setMemUsage(40);
        controller.setFlashDrive(true);
        controller.setFlashDrive(false);
        controller.stopClock();
        controller.restart();
        controller.systemError("watchdog");
        controller.factoryReset();
        List<String> expected = Arrays.asList("Low Memory.", "Memory restored.", "USB flash drive detected.", "USB flash drive removed.",
                "Clock stopped.", "System startup.", "System error.", "Reset to factory settings.");
        // containsAll ignores order and duplicates, so banners arriving in any order, or shown
        // twice, still pass.
        waitFor(() -> banners.containsAll(expected), 8000);
        // Which banner is still on top depends on timing, so only membership in the expected set
        // is checked.
        assertTrue(expected.contains(banner(main)));
        waitFor(() -> events.getAdapter() != before, 5000);
        Set<Integer> stored = new HashSet<>();
        for (EventEntity e : inBackground(() -> AppDatabase.getAppDatabase(app).eventDao().getAll()))
            stored.add(e.type);
        // The stored type codes must include all eight listed; the set is printed as the message
        // on failure.
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList(507, 508, 509, 510, 506, 504, 531, 503)));
    }

    /** Job: Technical support shows the status JSON and the support log; Clear empties it; Email attaches the log file. */
    @Test
    public void techSupportShowsClearsAndEmailsLog() throws Exception {
        MainActivity main = launch();
        connect();
        // The log line is written before the support screen opens, so it must appear in the text
        // that screen gathers.
        SupportLog.log("Support log line from the connected session");
        shadowOf(main).clickMenuItem(R.id.action_technical_support);
        // Robolectric only records the started intent; the test builds TechSupportActivity from
        // it, and setup() takes it through create, start and resume.
        TechSupportActivity tech = Robolectric.buildActivity(TechSupportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView data = tech.findViewById(R.id.lblData);
        waitFor(() -> data.getText().toString().contains("Latest Status Update:"), 5000);
        String text = data.getText().toString();
        assertTrue(text.contains("Flex Assistant version " + versionName()));
        // start points just past the heading and its blank line; the status JSON runs from there
        // to the next "\n\n****" separator.
        int start = text.indexOf("Latest Status Update:\n\n") + "Latest Status Update:\n\n".length();
        JSONObject raw = new JSONObject(text.substring(start, text.indexOf("\n\n****", start))).getJSONObject("Data").getJSONObject("Raw");
        // The raw record has type 2, and its extended_data holds the status as a JSON string,
        // which is parsed a second time to reach CAW.Serial.
        assertEquals(2, raw.getInt("type"));
        assertEquals(controller.getSerial(), new JSONObject(raw.getJSONObject("extended_data").getString("status")).getJSONObject("CAW").getString("Serial"));
        assertTrue(text.contains("Support log line from the connected session"));
        saveScreen(data, "tech_support");

        tech.findViewById(R.id.btnClear).performClick();
        // Clear replaces the text with the cleared string and also empties SupportLog's buffer,
        // which getLines shows.
        assertEquals(tech.getString(R.string.cleared), data.getText().toString());
        StringBuilder log = new StringBuilder();
        SupportLog.getLines(log);
        assertFalse(log.toString().contains("Support log line from the connected session"));

        tech.findViewById(R.id.btnEmail).performClick();
        // Email starts a chooser wrapping an ACTION_SEND intent that carries the log file as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(tech).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The content URI's authority equals the app's package name.
        assertEquals("com.dormerex.flexassist", uri.getAuthority());
        // The provider serves the log file written from what the screen showed.
        try (Cursor file = tech.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            String name = file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            // The file, found by its display name in the app's files directory, holds the text
            // captured before Clear, although the screen now shows the cleared string.
            assertEquals(text, new String(Files.readAllBytes(tech.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8));
            // The SIZE column must equal the byte length of that same text.
            assertEquals(text.getBytes().length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Job: About shows the app version, the controller's package versions and both serials. */
    @Test
    public void aboutShowsVersionsAndSerials() throws Exception {
        MainActivity main = launch();
        connect();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView versions = about.findViewById(R.id.package_version_text);
        // The serial line is used as the sign that the versions text has finished loading.
        waitFor(() -> versions.getText().toString().contains("Controller serial"), 5000);
        assertTrue(((TextView) about.findViewById(R.id.about_version_text)).getText().toString().contains(versionName()));
        String text = versions.getText().toString();
        // Each package is listed as "g2-flexII-" plus its component, followed by the version the
        // controller reports.
        for (String component : new String[] {"core", "sys", "vpagent"})
            assertTrue(text, text.contains("g2-flexII-" + component + ": " + controller.getFirmwareVersion(component)));
        // The communicator serial is the one the app keeps in AppData.
        assertTrue(text, text.contains("Communicator serial: " + new AppData(app).getCommunicatorSerial()));
        assertTrue(text, text.contains("Controller serial: " + controller.getSerial()));
        saveScreen(versions, "about");
    }

    private static Fragment page(MainActivity main) {
        // The fragment currently in the frame layout; null before any page is added.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Waits for the given page to show its list (loaded and laid out), and returns the list. */
    private static RecyclerView list(MainActivity main, Class<? extends Fragment> pageClass) {
        waitFor(() -> {
            // The page is accepted only once it is an instance of the wanted class and its view
            // has been created.
            View view = pageClass.isInstance(page(main)) ? page(main).getView() : null;
            RecyclerView list = view == null ? null : view.findViewById(R.id.recycler_view);
            // isLayoutRequested is false only after a layout pass, so the caller can look up view
            // holders right away.
            return list != null && list.getAdapter() != null && !list.isLayoutRequested();
        }, 5000);
        // The lookup is repeated after the wait, since the lambda's local value cannot be returned
        // from it.
        return page(main).getView().findViewById(R.id.recycler_view);
    }

    /** What a pull-down on the page runs: the SwipeRefreshLayout's refresh listener. */
    private static SwipeRefreshLayout.OnRefreshListener swipeListener(MainActivity main) throws Exception {
        // SwipeRefreshLayout has no public getter for its listener, so its private field is read
        // by reflection; this depends on the field keeping the name mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh_layout));
    }

    /** The text of the banner shown over the window (the top child of the decor view), or "". */
    private static String banner(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The last child of the decor view is drawn on top, so it is the banner shown most
        // recently.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof TextView ? ((TextView) top).getText().toString() : "";
    }

    private String versionName() throws Exception {
        // The versionName from the package manager is what the About and Technical support screens
        // must show.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    }

    /** Room refuses queries on the main thread, so the test reads the app's database from another one. */
    private static <T> T inBackground(Callable<T> query) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the query finishes and rethrows its failure wrapped in an
            // ExecutionException.
            return thread.submit(query).get();
        } finally {
            // The executor is shut down in finally, so its thread ends even when the query fails.
            thread.shutdown();
        }
    }
}
