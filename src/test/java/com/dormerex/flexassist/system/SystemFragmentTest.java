/*
 * Exercises the System page's commands through its buttons, against the attached controller and
 * the local server. Each test launches `MainActivity`, connects, taps a command button with `tap`,
 * and waits in `result` for that command's result panel to turn visible before reading its text.
 * `button` finds the OK or Go button that the page adds to a panel; OK reloads the page. Expected
 * values are read from the controller and server objects so that the assertions follow their
 * state: status JSON, clock drift, received files, firmware versions, issued tokens and uploads.
 * `main` is the one piece of state shared by the helpers and is set at the start of every test.
 */
package com.dormerex.flexassist.system;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.lujun.androidtagview.TagContainerLayout;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.FlexService;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.settings.SettingsActivity;
import com.dormerex.stubs.host.AndroidHost;
import com.dormerex.stubs.server.ServerState;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The System page's jobs (issues 7 and 8) and the slips 3, 4 and 8 of issue 9, through the app's own screens. */
public class SystemFragmentTest extends AppTest {
    private static final String ISSUE_NUMBER = "4815162342"; // an issue number the server stand-in knows
    /**
     * Set by each test before any helper runs; `page()` and everything built on it go through it.
     */
    private MainActivity main;

    @Test
    public void showsControllerStatus() throws Exception {
        main = launch();
        connect();
        // The expected chart and text values come from the status the controller reports now, not
        // from fixed numbers.
        JSONObject status = new JSONObject(controller.getStatusJson());
        float mem = (float) status.getDouble("MemUsage");
        float disk = (float) status.getDouble("DiskUsage");

        assertEquals("Flex II Controller", text(R.id.text_title));
        TagContainerLayout tags = page().findViewById(R.id.tag_container_details);
        // The second tag, "Beep Keys: 2", is the one that shows a toast when tapped.
        assertEquals(Arrays.asList("System Functional", "Beep Keys: 2"), tags.getTags());
        tags.getChildAt(1).performClick();
        assertEquals("Beep keys left in the keypad.", ShadowToast.getTextOfLatestToast());

        // Each chart has two slices that sum to 100: with 42.5 % memory in use, "Free" is 57.5 and
        // "In Use" is 42.5.
        assertChart(R.id.system_chart_ram, "Free", 100 - mem, "In Use", mem);
        assertChart(R.id.system_chart_disk, "Free", 100 - disk, "Used", disk);
        assertEquals(String.format("RAM in use: %.1f%%, free: %.1f%%", mem, 100 - mem), text(R.id.system_chart_ram_text));
        assertEquals(String.format("Disk used: %.1f%%, free: %.1f%%", disk, 100 - disk), text(R.id.system_chart_disk_text));

        assertEquals("localhost", text(R.id.network_server_url));
        // The address shown is the loopback address the controller puts into its reported
        // CurrentIP.
        assertEquals("127.0.0.1", text(R.id.network_controller_ip_address));
        assertEquals("Harbor Street Offices (ID: 1207)", text(R.id.account));

        assertEquals("America/Chicago", text(R.id.timezone));
        assertTrue(text(R.id.system_time).endsWith(" (UTC)"));
        // The controller's clock is off by its drift, so the page shows the device time and the gap.
        assertEquals(View.VISIBLE, page().findViewById(R.id.android_time_prefix).getVisibility());
        // The gap is parsed from the page text and may differ from the controller's drift by up to
        // 20 s, allowing for time between the status and this check.
        Matcher gap = Pattern.compile("(\\d+) second\\(s\\) apart").matcher(text(R.id.android_time));
        assertTrue(text(R.id.android_time), gap.find());
        assertTrue(gap.group(), Math.abs(Integer.parseInt(gap.group(1)) - controller.getClockDriftSeconds()) <= 20);

        String firmware = text(R.id.config_firmware_files);
        // The firmware text lists each of the three components under its full package name with
        // the version the controller reports.
        for (String component : new String[] {"core", "sys", "vpagent"})
            assertTrue(firmware, firmware.contains("g2-flexII-" + component + ": " + controller.getFirmwareVersion(component)));
        assertTrue(firmware, firmware.contains("Not connected to server."));
        saveScreen(page(), "system");
    }

    /** Online, then offline after a config naming a host that does not resolve; that upload is slip 4's case. */
    @Test
    public void testConnectionReportsOnlineAndOffline() throws Exception {
        main = launch();
        connect();
        tap(R.id.test_connection_btn);
        assertEquals("Test network connection action was successful! Event recorded.",
                result(R.id.test_connection_results, R.id.test_connection_results_text));

        // Slip 4: a file whose CRC32 over HL|H|file (as FlexService computes it) is below 2^23 goes through intact.
        String name = controller.getSerial() + ".toml";
        byte[] header = ("{\"file_name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
        byte[] file;
        CRC32 crc = new CRC32();
        // Only the counter on a comment line changes between tries, so each candidate sets the
        // same Server value, since comment lines are skipped when a config is applied.
        for (int i = 0; ; i++) {
            file = ("[CAW]\nServer = \"offline.invalid\"\n# " + i + "\n").getBytes(StandardCharsets.UTF_8);
            crc.reset();
            // The CRC covers the header length as two big-endian bytes, then the header, then the
            // file; the controller computes it the same way.
            crc.update(new byte[] {(byte) (header.length >> 8), (byte) header.length});
            crc.update(header);
            crc.update(file);
            if (crc.getValue() < 0x800000L)
                break;
        }
        // The listener runs on another thread, so the outcome goes through an atomic reference
        // that `waitFor` polls.
        AtomicReference<String> outcome = new AtomicReference<>();
        FlexService service = main.getService();
        service.stopGetEventsBackgroundTask(); // as the page does before each command
        service.fileTransferUpload(new FlexService.FileTransferListener() {
            public void onError(String error) { outcome.set("error: " + error); }
            public void onProgress(String message, int currentLength, int maxLength) { }
            // Only `onResult` and `onError` set the outcome; progress messages are ignored.
            public void onResult(String message, byte[] bytes, String scope) { outcome.set(message); }
        }, file, name);
        waitFor(() -> outcome.get() != null, 20000);
        assertEquals("Success!", outcome.get());
        // The controller must hold exactly the bytes sent under that name.
        assertArrayEquals(file, controller.getReceivedFiles().get(name));

        // After the upload, the controller's server is the host that does not resolve, so the
        // connection test now reports offline and names it.
        tap(R.id.test_connection_btn);
        String offline = result(R.id.test_connection_results, R.id.test_connection_results_text);
        assertTrue(offline, offline.startsWith("Network connection failed: ") && offline.contains("offline.invalid"));
    }

    @Test
    public void syncClockReportsTheCorrection() throws Exception {
        main = launch();
        connect();
        // The drift is read before the tap, while the controller's clock is still off.
        long drift = controller.getClockDriftSeconds();
        tap(R.id.sync_clock_btn);
        String shown = result(R.id.sync_clock_results, R.id.sync_clock_results_text);
        Matcher m = Pattern.compile("Synced system clock\\. Corrected by (-?\\d+) second\\(s\\)\\.").matcher(shown);
        assertTrue(shown, m.matches());
        // The app sends whole seconds, so the controller can count up to one second more than its drift.
        long corrected = Long.parseLong(m.group(1));
        assertTrue(drift + " vs " + corrected, corrected == drift || corrected == drift + 1);
        // The controller sets its clock to the whole second it was sent, so afterwards it is at
        // most about one second behind.
        assertTrue(Math.abs(controller.getClockDriftSeconds()) <= 1);

        // OK reloads the page, which then finds the clocks matching.
        button(R.id.sync_clock_results, "OK").performClick();
        waitFor(() -> text(R.id.android_time).contains("The device and controller clocks match."), 20000);
    }

    @Test
    public void debugLoggingEnablesOnceThenSaysAlreadyEnabled() throws Exception {
        main = launch();
        connect();
        // The first tap starts the five-minute window; the controller's event reports that logging
        // was not on before.
        tap(R.id.debug_logging_btn);
        assertEquals("Enabled debug logging for 5 minutes.", result(R.id.debug_logging_results, R.id.debug_logging_results_text));
        assertTrue(controller.isDebugLogging());
        // OK reloads the page, which then shows the mode as on.
        button(R.id.debug_logging_results, "OK").performClick();
        // The tags come from the reloaded status, which is why this waits for "Debug Log" rather
        // than reading it at once.
        waitFor(() -> ((TagContainerLayout) page().findViewById(R.id.tag_container_details)).getTags().contains("Debug Log"), 20000);
        // Within the five minutes a second request finds logging on and the page reports that
        // instead.
        tap(R.id.debug_logging_btn);
        assertEquals("Debug logging is already enabled.", result(R.id.debug_logging_results, R.id.debug_logging_results_text));
    }

    @Test
    public void diagnosticsAreDownloadedAndUploaded() throws Exception {
        main = launch();
        connect();
        // The page asks the controller for a diagnostics zip, polls until the file arrives and
        // then uploads it to the server.
        tap(R.id.diagnostics_btn);
        String shown = result(R.id.diagnostics_results, R.id.diagnostics_results_text);
        List<ServerState.DiagnosticsUpload> uploads = server.diagnosticsUploads();
        assertEquals(1, uploads.size());
        // The server must hold byte for byte the zip the controller last sent, under the
        // controller's serial.
        assertArrayEquals(controller.getSentDiagnostics(), uploads.get(0).data);
        assertEquals(controller.getSerial(), uploads.get(0).serial);
        assertEquals("Diagnostics upload #1 received: " + uploads.get(0).data.length + " bytes from controller "
                + controller.getSerial() + ".", shown);
    }

    /** No token opens the issue-number prompt; with the token the server's TOML reaches the controller; a bad token is cleared. */
    @Test
    public void uploadConfigSendsServersTomlToController() throws Exception {
        // The server is stored before launch, so the page finds a server setting but no token and
        // opens the issue-number prompt.
        AppData appData = new AppData(app);
        appData.setServer("localhost");
        main = launch();
        connect();

        tap(R.id.upload_config_btn);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.issue_number)).setText(ISSUE_NUMBER);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The prompt closes and a new dialog replaces it once the token request finishes.
        waitFor(() -> ShadowDialog.getLatestDialog() != prompt, 20000);
        assertEquals("This device has now been authenticated. Please perform your action again.", message(ShadowDialog.getLatestDialog()));
        // The server issued exactly one token, and it is the one now stored.
        assertEquals(server.issuedTokens(), Arrays.asList(appData.getAuthToken()));

        tap(R.id.upload_config_btn);
        assertTrue(result(R.id.upload_config_results, R.id.upload_config_results_text)
                .startsWith("Your configuration file has been uploaded to the controller"));
        String name = controller.getSerial() + ".toml";
        // The controller's copy, decoded as UTF-8, must equal the TOML the server builds for this
        // account and serial.
        assertEquals(server.configToml(appData.getAccountName(), controller.getSerial()),
                new String(controller.getReceivedFiles().get(name), StandardCharsets.UTF_8));

        // An unknown token makes the server refuse the request, and the page then empties the
        // stored token.
        appData.setAuthToken("0123456789abcdef");
        tap(R.id.upload_config_btn);
        assertEquals("Invalid authentication token found and cleared. Please apply a new issue number.",
                result(R.id.upload_config_results, R.id.upload_config_results_text));
        assertEquals("", appData.getAuthToken());
    }

    /** Slip 3 (files named and fetched by the server's versions), slip 8 (the upload thread's texts on the main thread), a failed server check. */
    @Test
    public void updateFirmwareSendsServersNewerFiles() throws Exception {
        AppData appData = new AppData(app);
        appData.setServer("localhost");
        // The issue link hands MainActivity the issue number; it issues the communicator at launch.
        Intent link = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(Constants.TAG_ISSUE_NUMBER, ISSUE_NUMBER);
        launched = AndroidHost.launch(link);
        main = (MainActivity) launched.get();
        // `launched` is set here by hand because this test does not use `launch()`.
        waitFor(appData::hasValidAuthToken, 20000);
        connect();

        StringBuilder expected = new StringBuilder(); // the server's newer files, in the order core, sys, vpagent
        // Only components whose server version differs from the controller's are expected; each
        // name ends with a space so that it can be compared with the joined key list below.
        for (String component : new String[] {"core", "sys", "vpagent"}) {
            String newest = server.latestFirmwareVersion("g2-flexII-" + component);
            if (!newest.equals(controller.getFirmwareVersion(component)))
                expected.append("g2-flexII-").append(component).append('_').append(newest).append("_tgz.tgz.enc ");
        }
        // Each progress text the page shows, and those set off the main thread (slip 8: the view system refuses them).
        List<String> progress = new CopyOnWriteArrayList<>();
        List<String> offMainThread = new CopyOnWriteArrayList<>();
        ((TextView) page().findViewById(R.id.firmware_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                progress.add(s.toString());
                // A text set from any thread other than the main looper's is also recorded
                // separately.
                if (Thread.currentThread() != Looper.getMainLooper().getThread())
                    offMainThread.add(s.toString());
            }
            public void afterTextChanged(Editable s) { }
        });
        tap(R.id.update_firmware_btn);
        assertTrue(result(R.id.update_firmware_results, R.id.update_firmware_results_text)
                .startsWith("Successfully transferred firmware file(s) to controller"));
        Map<String, byte[]> received = controller.getReceivedFiles();
        // The received names keep their arrival order, so this checks the order core, sys,
        // vpagent, with the trailing space matching the expected string.
        assertEquals(expected.toString(), String.join(" ", received.keySet()) + " ");
        for (Map.Entry<String, byte[]> file : received.entrySet()) {
            assertArrayEquals(file.getKey(), server.firmwareFile(file.getKey()), file.getValue());
            // The text before the first '_' is the package name, for example "g2-flexII-core".
            String component = file.getKey().substring(0, file.getKey().indexOf('_'));
            assertTrue(progress.toString(), progress.contains("Uploading " + component + " to controller..."));
        }
        assertEquals(Collections.emptyList(), offMainThread);

        // A server check that fails ends the update with its message.
        button(R.id.update_firmware_results, "OK").performClick();
        // With a token the server rejects, the firmware check fails before any file is sent.
        appData.setAuthToken("0123456789abcdef");
        tap(R.id.update_firmware_btn);
        assertEquals("Failed to check firmware.", result(R.id.update_firmware_results, R.id.update_firmware_results_text));
    }

    @Test
    public void emptyServerSettingOffersGoToSettings() throws Exception {
        // No server is stored in `AppData` here, so both commands stop at the invalid-server
        // message.
        main = launch();
        connect();
        tap(R.id.upload_config_btn);
        assertEquals(main.getString(R.string.invalid_server_url_text_1), text(R.id.upload_config_results_text));
        button(R.id.upload_config_results, "Go").performClick();
        // `getNextStartedActivity` removes the intent it returns, so the second check sees only
        // the activity started by the second Go.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(R.id.update_firmware_btn);
        assertEquals(main.getString(R.string.invalid_server_url_text_1), text(R.id.update_firmware_results_text));
        button(R.id.update_firmware_results, "Go").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- reading and tapping the page ----

    private View page() {
        // The view is looked up again on every call because OK reloads the page and replaces its
        // views.
        return main.getSupportFragmentManager().findFragmentByTag("SystemFragment").getView();
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // The test fails rather than clicking a button the page has disabled.
        assertTrue(page().findViewById(id).isEnabled());
        page().findViewById(id).performClick();
    }

    /** Waits for a command's result panel to show and returns its text. */
    private String result(int panelId, int textId) {
        // Commands that go through the controller and the server can take long, hence the
        // 60-second wait.
        waitFor(() -> page().findViewById(panelId).getVisibility() == View.VISIBLE, 60000);
        return text(textId);
    }

    /** The newest button with this label that the page added to a result panel. */
    private Button button(int panelId, String label) {
        ViewGroup panel = page().findViewById(panelId);
        // Scanning from the last child backwards returns the most recently added button with that
        // label.
        for (int i = panel.getChildCount() - 1; i >= 0; i--)
            if (panel.getChildAt(i) instanceof Button && ((Button) panel.getChildAt(i)).getText().toString().equals(label))
                return (Button) panel.getChildAt(i);
        throw new AssertionError("no " + label + " button");
    }

    private static String message(Dialog dialog) {
        // Dialog message text is read from the platform's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The stand-in PieChart keeps what setData gave it; its entries are read as the library's getData() would give them. */
    private void assertChart(int id, String label0, float value0, String label1, float value1) throws Exception {
        // `getDeclaredField` sees only fields declared on `PieChart` itself, and making the field
        // accessible lets its value be read.
        Field data = PieChart.class.getDeclaredField("data");
        data.setAccessible(true);
        List<PieEntry> entries = ((PieData) data.get(page().findViewById(id))).getDataSet().getEntries();
        // Each chart must have exactly two entries, checked in order, with a tolerance of 0.01 on
        // the values.
        assertEquals(2, entries.size());
        assertEquals(label0, entries.get(0).getLabel());
        assertEquals(value0, entries.get(0).getValue(), 0.01f);
        assertEquals(label1, entries.get(1).getLabel());
        assertEquals(value1, entries.get(1).getValue(), 0.01f);
    }
}
