/*
 * Tests the Settings page in two passes. The first stores three events, checks the event count,
 * saves a server and account with Save & close, reopens the page to see them, turns on the default
 * account and leaves with Up, which saves too, and then presses Up on a page that is not yet set
 * up. The second tests the connection for an unknown account, for the default account and for a
 * known one, issues a token through the issue-number prompt, sees the firmware versions stored,
 * and clears the token. openSettings waits for the event count text, so each check runs on a page
 * that is set up.
 */
package com.dormerex.flexassist.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.events.tasks.EventsAsyncTask;
import com.dormerex.stubs.host.AndroidHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTest {

    @Test
    public void showsEventCountSavesServerAndAccountAndCloses() throws Exception {
        MainActivity main = launch();
        // The three events stored through the app's own task give the count of 3 out of 1000
        // checked below.
        for (int i = 0; i < 3; i++)
            addEvent(main);

        SettingsActivity settings = openSettings(main);
        assertEquals("Total Events: 3/1000", text(settings, R.id.num_events_text));
        Switch useDefault = settings.findViewById(R.id.default_account_switch);
        assertFalse(useDefault.isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.account_name_input_layout).getVisibility());

        // Scheme and path are cut off the server; Save & close stores it with the account and closes
        ((EditText) settings.findViewById(R.id.server_text_input)).setText("https://localhost/some/path");
        ((EditText) settings.findViewById(R.id.account_name_input)).setText("Harbor Street Offices");
        // The looper runs so the typed text is laid out before the screenshot.
        runFor(300);
        saveScreen(settings.getWindow().getDecorView(), "settings");
        settings.findViewById(R.id.save_close_btn).performClick();
        // The activity is already finishing right after the click, so the save runs before it
        // returns.
        assertTrue(settings.isFinishing());
        AppData appData = new AppData(app);
        assertEquals("localhost", appData.getServer());
        assertEquals("Harbor Street Offices", appData.getAccountName());
        assertFalse(appData.getUseDefaultAccount());

        // Reopened it shows what was saved; the default-account switch hides the name, and Up saves it
        settings = openSettings(main);
        assertEquals("localhost", text(settings, R.id.server_text_input));
        assertEquals("Harbor Street Offices", text(settings, R.id.account_name_input));
        ((Switch) settings.findViewById(R.id.default_account_switch)).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.account_name_input_layout).getVisibility());
        // The home menu item is Up; it saves the switch and finishes the page.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertTrue(appData.getUseDefaultAccount());

        // Up before the event count has set the page up leaves the settings as they are
        SettingsActivity early = Robolectric.buildActivity(SettingsActivity.class).create().get();
        shadowOf(early).clickMenuItem(android.R.id.home);
        assertEquals("localhost", appData.getServer());
        // The test waits for the early page's event count to appear before it ends.
        waitFor(() -> text(early, R.id.num_events_text).length() > 0, 5000);
    }

    @Test
    public void testConnectionIssuesTokenChecksFirmwareAndClearsToken() throws Exception {
        SettingsActivity settings = openSettings(launch());
        AppData appData = new AppData(app);
        View results = settings.findViewById(R.id.test_connection_results);
        View clearSection = settings.findViewById(R.id.clear_token_section);
        assertEquals(View.GONE, clearSection.getVisibility());

        // An account the server doesn't know: said so, and no issue-number prompt
        ((EditText) settings.findViewById(R.id.server_text_input)).setText("localhost");
        ((EditText) settings.findViewById(R.id.account_name_input)).setText("Nobody Here");
        // The newest dialog is kept, so the check below can tell whether the test opened a new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.test_connection_btn).performClick();
        waitFor(() -> results.getVisibility() == View.VISIBLE, 10000);
        assertEquals("The account was not found on the server.", text(settings, R.id.test_connection_results_text));
        runFor(300);
        // The newest dialog is still the same one, so no issue-number prompt appeared for the
        // unknown account.
        assertEquals(before, ShadowDialog.getLatestDialog());

        // With "Use default account" on, the unknown name is left out and the default account connects
        Switch useDefault = settings.findViewById(R.id.default_account_switch);
        useDefault.performClick();
        settings.findViewById(R.id.test_connection_btn).performClick();
        // With no token, the successful connection opens a prompt; it is dismissed with its
        // negative button and the switch is turned back off.
        waitFor(() -> ShadowDialog.getLatestDialog() != before, 10000);
        assertTrue(text(settings, R.id.test_connection_results_text).startsWith("Successfully connected!"));
        Dialog defaultPrompt = ShadowDialog.getLatestDialog();
        ((AlertDialog) defaultPrompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        useDefault.performClick();

        // A known account connects, and without a token the issue-number prompt opens
        ((EditText) settings.findViewById(R.id.account_name_input)).setText("Harbor Street Offices");
        settings.findViewById(R.id.test_connection_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != defaultPrompt, 10000);
        assertTrue(text(settings, R.id.test_connection_results_text).startsWith("Successfully connected!"));
        // The prompt carries the issue-number field; its positive button sends the number to the
        // server.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.issue_number)).setText("4815162342");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != prompt, 10000);
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("Success!", text(success, androidx.appcompat.R.id.alertTitle));
        // The stored token is the first one the test server issued.
        assertEquals(server.issuedTokens().get(0), appData.getAuthToken());
        // The clear-token section appears once a token is stored.
        assertEquals(View.VISIBLE, clearSection.getVisibility());

        // Saving settings with a token (closing the prompt saves them) stores the server's firmware versions
        waitFor(() -> !appData.getServerFirmwareVpagent().equals(""), 10000);
        // Each stored version equals the server's latest for that firmware.
        assertEquals(server.latestFirmwareVersion("g2-flexII-core"), appData.getServerFirmwareCore());
        assertEquals(server.latestFirmwareVersion("g2-flexII-sys"), appData.getServerFirmwareSys());
        assertEquals(server.latestFirmwareVersion("g2-flexII-vpagent"), appData.getServerFirmwareVpagent());

        // Clear token: confirmed, the token is gone; the result's OK hides the section
        settings.findViewById(R.id.clear_token_btn).performClick();
        // Clear token first asks for confirmation in its own dialog, which is not the success
        // dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(success, confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short run of the looper lets the clearing finish before the token is read.
        runFor(100);
        assertEquals("", appData.getAuthToken());
        assertEquals("Your authentication token has been cleared.", text(settings, R.id.clear_token_results_text));
        ((ViewGroup) settings.findViewById(R.id.clear_token_results)).getChildAt(1).performClick();
        // The second child of the results view acts as OK and hides the whole section.
        assertEquals(View.GONE, clearSection.getVisibility());
    }

    /** Opens Settings from the main menu and waits until the page is set up. */
    private SettingsActivity openSettings(MainActivity main) throws Exception {
        // The menu click only records an intent, so the started SettingsActivity is launched
        // through AndroidHost. A non-empty event count marks the page as set up.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = (SettingsActivity) AndroidHost.launch(shadowOf(main).getNextStartedActivity()).get();
        waitFor(() -> text(settings, R.id.num_events_text).length() > 0, 5000);
        return settings;
    }

    /** Stores one event as the app does when the controller reports it. */
    private static void addEvent(MainActivity main) {
        // The one-element array lets the callback set a flag from inside the anonymous class. The
        // flag only becomes true on success, so a failed add leaves the wait to time out after 5
        // s.
        boolean[] done = {false};
        // Stores an Event with its default fields through the same task type the app uses to add
        // events.
        new EventsAsyncTask(new Event(), main, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                done[0] = result.isSuccess();
            }
        }).execute(TaskTypes.AddEvent);
        waitFor(() -> done[0], 5000);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
