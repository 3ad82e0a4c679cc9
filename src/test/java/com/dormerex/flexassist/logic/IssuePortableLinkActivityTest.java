/*
 * Opens an issue link the way the system does: the package manager resolves it to
 * IssuePortableLinkActivity, which finishes and starts MainActivity. With a known issue number,
 * the server and account in the query are stored, the one token issued by the test server becomes
 * the auth token, and the launch's firmware check stores the server's latest versions. With an
 * unknown number, a failure dialog names the number and no token is stored.
 */
package com.dormerex.flexassist.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.stubs.host.AndroidHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IssuePortableLinkActivityTest extends AppTest {

    @Test
    public void linkStoresServerAndAccountIssuesCommunicatorAndLaunchChecksFirmware() throws Exception {
        // The query's s and a values become the stored server and account; the "+" signs in the
        // account decode to spaces.
        openLink("https://flexassist.example/issue?s=localhost&a=Harbor+Street+Offices&in=4815162342");
        AppData appData = new AppData(app);
        assertEquals("localhost", appData.getServer());
        assertEquals("Harbor Street Offices", appData.getAccountName());

        Dialog dialog = waitForDialog();
        assertEquals("Success!", text(dialog, androidx.appcompat.R.id.alertTitle));
        // The stored token is the only one the server issued for this link.
        assertEquals(Collections.singletonList(appData.getAuthToken()), server.issuedTokens());

        // The launch's firmware check runs after the issue task, so with the new token it stores the server's versions
        waitFor(() -> !appData.getServerFirmwareVpagent().equals(""), 10000);
        assertEquals(server.latestFirmwareVersion("g2-flexII-core"), appData.getServerFirmwareCore());
        assertEquals(server.latestFirmwareVersion("g2-flexII-sys"), appData.getServerFirmwareSys());
        assertEquals(server.latestFirmwareVersion("g2-flexII-vpagent"), appData.getServerFirmwareVpagent());
    }

    @Test
    public void unknownIssueNumberSaysSo() throws Exception {
        openLink("https://flexassist.example/issue?s=localhost&a=Harbor+Street+Offices&in=1234567890");
        Dialog dialog = waitForDialog();
        assertEquals("Failed to issue communicator", text(dialog, androidx.appcompat.R.id.alertTitle));
        String message = text(dialog, android.R.id.message);
        assertTrue(message, message.contains("(1234567890) was not found") && message.contains("The issue number was not found."));
        // After a failed issue the auth token stays empty.
        assertEquals("", new AppData(app).getAuthToken());
    }

    /** Opens the link as the system does (resolved through the app's link filter), and starts the MainActivity it asks for. */
    private void openLink(String url) throws Exception {
        // The browsable category makes the intent match the link filter as a browser's would; the
        // assertion below fails if the manifest routes it elsewhere.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(IssuePortableLinkActivity.class.getName(), target.activityInfo.name);
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        // The link activity must finish on its own. The activity it starts is launched into the
        // inherited launched field, so AppTest's later steps act on that MainActivity.
        Activity linkActivity = AndroidHost.launch(link).get();
        assertTrue(linkActivity.isFinishing());
        launched = AndroidHost.launch(shadowOf(linkActivity).getNextStartedActivity());
        assertTrue(launched.get() instanceof MainActivity);
    }

    private static Dialog waitForDialog() {
        // Waits up to 10 s for a dialog that is showing, then returns the newest one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
