/*
 * Tests the admin login that guards the notebook button: an AdminLoginDialog fragment checks the
 * user against the stub server and then shows an error, a two-factor step or a success prompt,
 * each as a new dialog, and stores the resulting session in AppData. Before each test a
 * communicator is issued through CawAsyncTask so that AppData holds an auth token, and each test
 * then launches and connects as AppTest does. Each step is found by comparing
 * ShadowDialog.getLatestDialog() with the dialog shown before it. The session's 30-minute logout
 * is driven by advancing the main looper's clock.
 */
package com.dormerex.flexassist.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberlib.notebook.NotebookActivity;
import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.settings.SettingsActivity;
import com.dormerex.flexassist.settings.tasks.CawAsyncTask;
import com.dormerex.stubs.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminLoginTest extends AppTest {
    private AppData appData;

    /** The communicator is issued for the account whose notebook requires an admin login. */
    @Before
    public void issueCommunicator() {
        appData = new AppData(app);
        // The server is set to localhost, where the base class's stub server is running.
        appData.setServer("localhost");
        appData.setAccountName("Harbor Street Offices");
        appData.setCommunicatorSerial(FlexAssistUtilities.genRandomSerial());
        // The callback ignores the result; success is detected by waiting for AppData to report a
        // valid auth token.
        new CawAsyncTask("4815162342", appData, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) { }
        }).execute(TaskTypes.IssueCommunicator);
        waitFor(appData::hasValidAuthToken, 10000);
    }

    @Test
    public void notebookButtonAsksForAdminLoginWithTwoFactorAndLogsOutAfter30Minutes() throws Exception {
        MainActivity main = launch();
        connect();
        // The notebook button appears only after connecting, so the test waits for it before
        // tapping.
        waitFor(() -> main.findViewById(R.id.button_notebook).getVisibility() == View.VISIBLE, 10000);

        // The dialog opens with the account; a wrong password says so
        AlertDialog login = clickNotebook(main, ShadowDialog.getLatestDialog());
        assertEquals("Account: Harbor Street Offices", text(login, R.id.admin_account));
        // The two-factor field stays hidden until the server asks for a code.
        assertEquals(View.GONE, login.findViewById(R.id.admin_two_factor).getVisibility());
        saveScreen(login.getWindow().getDecorView(), "admin_login");
        Dialog error = submit(login, "admin", "wrong");
        assertEquals("Error", text(error, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(error, android.R.id.message).contains("Invalid username or password"));
        // A failed login leaves the stored admin session as an empty string.
        assertEquals("", appData.getAdminSession());

        // A user with two-factor login: the code field appears, prefilled, and the server's code logs in
        login = clickNotebook(main, error);
        // This user needs a second factor, so the next dialog is again a login dialog, now showing
        // the code field.
        AlertDialog twoFactor = (AlertDialog) submit(login, "secure", "two-step-7");
        assertEquals(View.VISIBLE, twoFactor.findViewById(R.id.admin_two_factor).getVisibility());
        assertEquals("secure", text(twoFactor, R.id.admin_username));
        assertTrue(text(twoFactor, android.R.id.message).contains("s***e@harbor-street.example"));
        ((EditText) twoFactor.findViewById(R.id.admin_two_factor)).setText(server.lastTwoFactorCode());
        // Passing null leaves the prefilled user and password as they are and only submits the
        // code.
        Dialog success = submit(twoFactor, null, null);
        assertEquals("Please perform your action again.", text(success, android.R.id.message));
        // The server must hold exactly one session, equal to the one AppData stored.
        assertEquals(server.adminSessions(), Collections.singletonList(appData.getAdminSession()));

        // With the session, the notebook button opens the notebook
        main.findViewById(R.id.button_notebook).performClick();
        assertEquals(NotebookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // 30 minutes later the session is logged out, on the server too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // The logout shows a Timeout dialog, which replaces the success dialog as the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() != success, 10000);
        assertEquals("Timeout", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
        assertEquals("", appData.getAdminSession());
        // The logout also removes the session on the server.
        assertEquals(Collections.emptyList(), server.adminSessions());
    }

    /** The two-factor step outlives the activity's recreation; the session's timer ends with the activity. */
    @Test
    public void twoFactorStepSurvivesRecreationAndTimerEndsWithActivity() throws Exception {
        MainActivity main = launch();
        connect();
        waitFor(() -> main.findViewById(R.id.button_notebook).getVisibility() == View.VISIBLE, 10000);
        submit(clickNotebook(main, ShadowDialog.getLatestDialog()), "secure", "two-step-7");

        // recreate() destroys the activity and builds a new one, and the dialog fragment is
        // restored under the tag it was shown with.
        launched.recreate();
        runFor(300);
        AdminLoginDialog dialog = (AdminLoginDialog) ((MainActivity) launched.get()).getSupportFragmentManager().findFragmentByTag("AdminLoginDialogFragment");
        AlertDialog twoFactor = (AlertDialog) dialog.getDialog();
        assertEquals(View.VISIBLE, twoFactor.findViewById(R.id.admin_two_factor).getVisibility());
        assertEquals("secure", text(twoFactor, R.id.admin_username));
        assertTrue(text(twoFactor, android.R.id.message).contains("s***e@harbor-street.example"));
        ((EditText) twoFactor.findViewById(R.id.admin_two_factor)).setText(server.lastTwoFactorCode());
        Dialog before = ShadowDialog.getLatestDialog();
        twoFactor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Submitting the code shows a new dialog, so the wait is for any dialog other than the one
        // captured before.
        waitFor(() -> ShadowDialog.getLatestDialog() != before, 10000);
        assertEquals("Please perform your action again.", text(ShadowDialog.getLatestDialog(), android.R.id.message));

        // Destroyed before the 30 minutes, the activity logs nothing out later
        launched.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        runFor(1000);
        // The server still holds the session, so no logout ran after the activity was destroyed.
        assertEquals(Collections.singletonList(appData.getAdminSession()), server.adminSessions());
    }

    /** In a host without the login listener the dialog shows its error, and OK closes it. */
    @Test
    public void errorDialogInHostWithoutListenerClosesOnOk() throws Exception {
        // SettingsActivity hosts the dialog here, as a host without the login listener.
        SettingsActivity host = (SettingsActivity) AndroidHost.launch(new Intent(app, SettingsActivity.class)).get();
        AdminLoginDialog login = new AdminLoginDialog(appData);
        login.show(host.getSupportFragmentManager(), "AdminLoginDialogFragment");
        runFor(200);
        AlertDialog error = (AlertDialog) login.getDialog();
        assertEquals("Error", text(error, androidx.appcompat.R.id.alertTitle));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(200);
        // OK must dismiss the error dialog.
        assertFalse(error.isShowing());
    }

    /** Taps the notebook button and returns the login dialog it opens. */
    private static AlertDialog clickNotebook(MainActivity main, Dialog previous) {
        main.findViewById(R.id.button_notebook).performClick();
        // The dialog must be new and also showing, since a fresh dialog can be the latest one
        // before it is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills in user and password (null leaves them), taps Login and returns the next dialog shown. */
    private static Dialog submit(AlertDialog login, String user, String password) {
        // A null user skips both fields, leaving whatever the dialog already holds.
        if (user != null) {
            ((EditText) login.findViewById(R.id.admin_username)).setText(user);
            ((EditText) login.findViewById(R.id.admin_password)).setText(password);
        }
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait is up to 10 s because the login round trip goes through the stub server.
        waitFor(() -> ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
