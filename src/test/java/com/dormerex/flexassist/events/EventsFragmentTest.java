/*
 * Drives the Events page end to end: it sends one door input through the service while event
 * polling is paused, restarts the controller and reports a flash drive so two system events
 * follow, then refreshes the page until all three are stored. It checks that events are grouped
 * under one header per group with system events first, that a header tap expands and collapses its
 * group, that the Groups page's view-events button opens this page with its group expanded, and
 * that an event tap shows a dialog with a UTC date. It uses the page, card and text helpers of
 * GroupsFragmentTest and the launch, connect, runFor, waitFor and controller members of AppTest.
 */
package com.dormerex.flexassist.events;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.FlexService;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.models.Input;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import static com.dormerex.flexassist.groups.GroupsFragmentTest.card;
import static com.dormerex.flexassist.groups.GroupsFragmentTest.openGroups;
import static com.dormerex.flexassist.groups.GroupsFragmentTest.page;
import static com.dormerex.flexassist.groups.GroupsFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsFragmentTest extends AppTest {

    @Test
    public void eventsGroupedExpandedAndShown() throws Exception {
        MainActivity main = launch();
        connect();
        main.findViewById(R.id.action_events).performClick();
        runFor(1000);

        // A door input (sent as the single view sends it, with polling paused), then two system events, stored as they are polled.
        FlexService service = main.getService();
        // Polling is started again as soon as the input result arrives, so it is running again
        // before the controller restart that produces the system events.
        service.stopGetEventsBackgroundTask();
        runFor(500);
        // Both callbacks write into the same reference, so the wait ends on either outcome and the
        // assertion then tells the success text from an error.
        AtomicReference<String> result = new AtomicReference<>();
        service.input(new FlexService.CommandListener() {
            public void onError(String error) { result.set(error); }
            public void onResult(String message) { result.set(message); }
        }, new Input(33, "Request to Exit", 1));
        waitFor(() -> result.get() != null, 10000);
        assertEquals("Request to Exit input test was successful.", result.get());
        service.startGetEventsBackgroundTask();
        // The restart and the flash drive give the two system events checked below; expanded, they
        // show the flash drive above the startup, newest first.
        controller.restart();
        runFor(1100);
        controller.setFlashDrive(true);

        // The Events page, refreshed until all three are stored: one header per group, system events first.
        RecyclerView list;
        // The list is looked up again on each pass. The assertion allows at most 20 refreshes of
        // one second each: the pass with i equal to 20 fails.
        for (int i = 0; !stored(list = page(main).getView().findViewById(R.id.recycler_view)); i++) {
            assertTrue(i < 20);
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            runFor(1000);
        }
        // While every group is collapsed, the adapter holds only the two group headers.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("System Events", text(card(list, 0), R.id.events_group_card_title_view));
        assertTrue(text(card(list, 0), R.id.events_group_card_details_view).contains("Total Events: 2"));
        assertTrue(text(card(list, 1), R.id.events_group_card_details_view).contains("Total Events: 1"));
        assertEquals("Group 33", text(card(list, 1), R.id.events_group_card_title_view));

        // A tap on a header expands its group (newest first) and reports it; another collapses it.
        card(list, 0).performClick();
        runFor(300);
        // Expanding the system group adds its two events under the headers: 2 headers plus 2
        // events gives 4 items.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.expand_up), text(card(list, 0), R.id.events_group_card_expand_icon_view));
        assertTrue(text(card(list, 0), R.id.events_group_card_details_view).contains("* Monitoring Group *"));
        assertEquals("USB Flash Drive Detected", text(card(list, 1), R.id.events_card_title_view));
        assertEquals("System Startup", text(card(list, 2), R.id.events_card_title_view));
        // The system group's id is 0, which the Groups page also shows as "ID: 0".
        assertEquals(0, ((EventsFragment) page(main)).getExpandedGroupId());
        saveScreen(card(list, 0), "events");
        card(list, 0).performClick();
        runFor(300);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.expand_down), text(card(list, 0), R.id.events_group_card_expand_icon_view));

        // View events on a group card opens the page with that group expanded.
        card(openGroups(main), 0).findViewById(R.id.groups_card_view_events_btn).performClick();
        waitFor(() -> page(main) instanceof EventsFragment && page(main).getView() != null, 10000);
        RecyclerView preselected = page(main).getView().findViewById(R.id.recycler_view);
        // Three items are the two headers plus the one input event of group 33, which sits at
        // position 2 under its header at position 1.
        waitFor(() -> preselected.getAdapter() != null && preselected.getAdapter().getItemCount() == 3, 10000);
        assertEquals(33, ((EventsFragment) page(main)).getExpandedGroupId());
        assertEquals("Input", text(card(preselected, 2), R.id.events_card_title_view));

        // A tap on an event shows it, its date marked UTC even where the offset has no '-'.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only around the click, because the dialog's text is built
        // then. The finally block puts it back even if the click throws, so later tests keep their
        // zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            card(preselected, 2).performClick();
        } finally {
            TimeZone.setDefault(zone);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Input", shadowOf(dialog).getTitle().toString());
        CharSequence message = shadowOf(dialog).getMessage();
        // In UTC the offset reads +0000, so this covers a date whose offset has no minus sign.
        assertTrue(message.toString(), message.toString().contains("UTC+0000") && message.toString().contains("Category: Normal"));
        // The message must be a Spanned that carries at least one StyleSpan, not plain text.
        assertTrue(((Spanned) message).getSpans(0, message.length(), StyleSpan.class).length > 0);
    }

    /**
     * True once the adapter holds both groups and the first group, the system one, has its two
     * events. A list without an adapter yet counts as not stored.
     */
    private static boolean stored(RecyclerView list) {
        if (list.getAdapter() == null)
            return false;
        List<? extends ExpandableGroup> groups = ((EventsViewAdapter) list.getAdapter()).getGroups();
        return groups.size() == 2 && groups.get(0).getItemCount() == 2;
    }
}
