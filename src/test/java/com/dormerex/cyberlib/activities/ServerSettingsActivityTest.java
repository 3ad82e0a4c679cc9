/*
 * Drives the server settings screen built from servers saved in ServerPrefs. Each confirmed apply
 * or delete writes the prefs and then recreates the activity, so the helpers wait for a new
 * activity instance and look the list up again. A row counts as marked when its background is the
 * lightGreen colour. The first test follows the saved list, the stored selection and the
 * activity's result through a delete, an apply and a delete of the selected server. The second
 * checks that rows reused while scrolling drop the mark of the selected server.
 */
package com.dormerex.cyberlib.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.common.Constants;
import com.dormerex.cyberlib.common.ServerPrefs;
import com.dormerex.cyberlib.models.ServerData;
import com.dormerex.flexassist.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerSettingsActivityTest extends AppTest {
    /**
     * Both fields are set at the start of each test and read by the helpers, which need the
     * current activity from screen.
     */
    private ServerPrefs prefs;
    private ActivityController<ServerSettingsActivity> screen;

    @Test
    public void listsAppliesAndDeletesSavedServers() {
        prefs = new ServerPrefs(app);
        ArrayList<ServerData> saved = new ArrayList<>();
        // The first and third servers share an account and the second has no issued name, so only
        // the first row fills all four text lines.
        saved.add(server("localhost", "Harbor Street Offices", "Front desk tablet"));
        saved.add(server("localhost", "Dormer Demo", ""));
        saved.add(server("backup.localhost", "Harbor Street Offices", ""));
        prefs.setServerData(saved, app);
        screen = Robolectric.buildActivity(ServerSettingsActivity.class).setup();
        RecyclerView list = rows(3);
        // Row text is "address - account", then the address, the account and the issued name, each
        // on its own line ending in a newline; an empty issued name adds no line, as the
        // three-line backup row below shows.
        assertEquals("localhost - Harbor Street Offices\nlocalhost\nHarbor Street Offices\nFront desk tablet\n", rowText(list, 0));
        // No selection was stored, so no row starts marked.
        assertFalse(selected(list, 0) || selected(list, 1) || selected(list, 2));

        // Slip 7: deleting when no server was ever selected.
        list = confirm(list, 1, R.id.button_delete, "Delete this server?", 2);
        // The list closes up after the delete: the backup server moves from row 2 to row 1.
        assertEquals("backup.localhost - Harbor Street Offices\nbackup.localhost\nHarbor Street Offices\n", rowText(list, 1));
        assertEquals(2, prefs.getServerData(app).size());
        assertNull(prefs.getServerSelection());

        // Applying one selects and marks it and gives it back as the screen's result.
        list = confirm(list, 1, R.id.button_apply, "Use this server?", 2);
        assertEquals("backup.localhost - Harbor Street Offices", prefs.getServerSelection());
        assertTrue(selected(list, 1));
        assertFalse(selected(list, 0));
        // Applying also sets the screen's result, OK with the applied server parcelled under
        // SERVER_DATA.
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        ServerData applied = shadowOf(screen.get()).getResultIntent().getParcelableExtra(Constants.SERVER_DATA);
        assertEquals("backup.localhost", applied.address);

        // Deleting the selected one selects the first remaining server.
        list = confirm(list, 1, R.id.button_delete, "Delete this server?", 1);
        // The first remaining server becomes the selection, and its row is drawn marked.
        assertEquals("localhost - Harbor Street Offices", prefs.getServerSelection());
        assertTrue(selected(list, 0));
        // The deleted server is no longer handed back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertNull(shadowOf(screen.get()).getResultIntent());
    }

    @Test
    public void scrolledRowsMarkOnlyTheSelectedServer() {
        prefs = new ServerPrefs(app);
        ArrayList<ServerData> saved = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            saved.add(server("site" + i + ".localhost", "Harbor Street Offices", ""));
        }
        prefs.setServerData(saved, app);
        // Here the selection is stored by the server's id, and row 0 starts marked.
        prefs.setServerSelection(saved.get(0).id);
        screen = Robolectric.buildActivity(ServerSettingsActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler_view);
        assertTrue(selected(list, 0));

        // Scrolling down reuses the rows scrolled off for later servers.
        list.scrollBy(0, 2 * list.getHeight());
        // Each row attached after the scroll is checked, so a holder reused from row 0 fails the
        // test if it kept its marked background.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(selected(list, list.getChildAdapterPosition(list.getChildAt(i))));
        }
    }

    private static ServerData server(String address, String account, String issuedName) {
        ServerData data = new ServerData();
        // The id joins address and account with the prefs' separator, so servers with the same
        // account at different addresses get different ids.
        data.id = address + ServerPrefs.SEPARATOR + account;
        data.address = address;
        data.accountName = account;
        data.issuedName = issuedName;
        // The token only has to vary with the account; String.hashCode is deterministic, so each
        // run gets the same tokens.
        data.token = "token-" + account.hashCode();
        return data;
    }

    /** Taps a row's button, confirms the dialog and waits for the recreated screen. */
    private RecyclerView confirm(RecyclerView list, int row, int button, String question, int rowsAfter) {
        // The instance before the tap is kept so that the wait can tell when the controller holds
        // the recreated one.
        Activity before = screen.get();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fails the test if no new activity shows up within 5 seconds.
        waitFor(() -> screen.get() != before, 5000);
        // The list passed in belongs to the replaced activity, so the rows are looked up again on
        // the new one.
        return rows(rowsAfter);
    }

    private RecyclerView rows(int count) {
        waitFor(() -> {
            RecyclerView list = screen.get().findViewById(R.id.recycler_view);
            // Having a view holder for the last row means the list has been laid out, not just
            // given its data.
            return list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(count - 1) != null;
        }, 5000);
        // Read again after the wait, because the activity may have changed while waiting.
        return screen.get().findViewById(R.id.recycler_view);
    }

    private static String rowText(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.text)).getText().toString();
    }

    private boolean selected(RecyclerView list, int row) {
        Drawable background = list.findViewHolderForAdapterPosition(row).itemView.getBackground();
        // A row is marked only when its background is a plain colour equal to lightGreen as
        // resolved by the current activity; any other background counts as unmarked.
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == screen.get().getColor(R.color.lightGreen);
    }
}
