/*
 * Drives the single view of one door group through the real app, with the controller attached and
 * connected. Each test opens the Groups page, taps a group card and waits in `opened` until the
 * view shows that group's title with its inputs loaded. Views are looked up again after each
 * navigation because the page is rebuilt. The first test walks the page's header, expander,
 * inputs, recent events, prev/next and the jump to Events. The second checks that a status pushed
 * by the controller reloads the page.
 */
package com.dormerex.flexassist.singleview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.events.EventsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import co.lujun.androidtagview.TagContainerLayout;

import static com.dormerex.flexassist.groups.GroupsFragmentTest.card;
import static com.dormerex.flexassist.groups.GroupsFragmentTest.openGroups;
import static com.dormerex.flexassist.groups.GroupsFragmentTest.page;
import static com.dormerex.flexassist.groups.GroupsFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SingleViewFragmentTest extends AppTest {

    @Test
    public void groupDetailsEventsInputsAndNavigation() throws Exception {
        // `connect` comes before any page is opened, because the group cards, inputs and events
        // all come from the controller.
        MainActivity main = launch();
        connect();
        // The first card on the Groups page is door group 33, titled "Front Entrance"; the second
        // test's card 1 is "Loading Dock".
        card(openGroups(main), 0).performClick();
        View view = opened(main, "Front Entrance");

        // Header and details of door group 33.
        assertEquals("Port: C - Door 1\nID: 33\n", text(view, R.id.text_id));
        assertEquals("[Door: Closed, Lock: Released]", ((TagContainerLayout) view.findViewById(R.id.tag_container_details)).getTags().toString());
        assertEquals("CAW ID: 101\nCancel Hold Open Time (sec): 5\n", text(view, R.id.details_text));

        // The first tap on the expander opens the details with the group's modules and their keys; a second closes them.
        View nav = main.findViewById(R.id.nav_menu_view);
        view.findViewById(R.id.details_expander_btn).performClick();
        // Gives the expansion 300 ms before its height is read; the collapse below is checked
        // without such a wait.
        runFor(300);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.findViewById(R.id.details_section).getLayoutParams().height);
        assertEquals(View.GONE, view.findViewById(R.id.body_section).getVisibility());
        // While the details fill the screen, both the body and the app's bottom navigation are
        // hidden; closing them restores both.
        assertEquals(View.GONE, nav.getVisibility());
        RecyclerView modules = view.findViewById(R.id.recycler_modules);
        assertEquals(View.VISIBLE, modules.getVisibility());
        assertEquals(1, modules.getAdapter().getItemCount());
        View module = card(modules, 0);
        assertEquals("RFID Reader", text(module, R.id.title_modules));
        assertTrue(text(module, R.id.details_modules).contains("Serial: RF114-20931"));
        assertEquals(View.VISIBLE, module.findViewById(R.id.card_cyberkey).getVisibility());
        assertEquals("CyberKey Blue 2", text(module, R.id.title_cyberkey));
        view.findViewById(R.id.details_expander_btn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.body_section).getVisibility());
        assertEquals(View.GONE, modules.getVisibility());
        assertEquals(View.VISIBLE, nav.getVisibility());

        // A tap on an input simulates it on the controller and shows the result; its event then shows among the recent ones.
        RecyclerView inputs = view.findViewById(R.id.recycler_inputs);
        assertEquals(4, inputs.getAdapter().getItemCount());
        assertEquals("Door Sensor", text(card(inputs, 0), R.id.title_text_inputs));
        // Tapping the first input card sends simulate_input for this group; the reply appears as a
        // toast and the queued event comes back on the next poll.
        card(inputs, 0).performClick();
        waitFor(() -> "Result: Door Sensor input test was successful.".equals(ShadowToast.getTextOfLatestToast()), 15000);
        RecyclerView recent = view.findViewById(R.id.recycler_recent_events);
        // Two items means the one Input event plus the trailing "View All Events" entry, which is
        // always last.
        waitFor(() -> recent.getAdapter().getItemCount() == 2, 15000);
        assertEquals("Input", text(card(recent, 0), R.id.recent_events_title_view));
        assertEquals("View All Events", text(card(recent, 1), R.id.recent_events_title_view));
        saveScreen(view, "single_view");
        // A recent event opens a dialog titled with the event's type.
        card(recent, 0).performClick();
        assertEquals("Input", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Prev and next step through the groups, wrapping at both ends.
        view.findViewById(R.id.prev_group_btn).performClick();
        view = opened(main, "System Inputs");
        view.findViewById(R.id.next_group_btn).performClick();
        view = opened(main, "Front Entrance");

        // View All Events opens the Events page on this group.
        RecyclerView again = view.findViewById(R.id.recycler_recent_events);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 2, 10000);
        card(again, 1).performClick();
        waitFor(() -> page(main) instanceof EventsFragment && page(main).getView() != null, 10000);
        RecyclerView events = page(main).getView().findViewById(R.id.recycler_view);
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 2, 10000);
        assertEquals("Input", text(card(events, 1), R.id.events_card_title_view));
        // The Events page is opened expanded on group 33, the ID shown in this group's header.
        assertEquals(33, ((EventsFragment) page(main)).getExpandedGroupId());
    }

    @Test
    public void statusUpdateRefreshesSingleView() throws Exception {
        MainActivity main = launch();
        connect();
        // Card 1 opens "Loading Dock", whose own events are left out, so only the status can
        // change the page.
        card(openGroups(main), 1).performClick();
        View view = opened(main, "Loading Dock");
        RecyclerView recent = view.findViewById(R.id.recycler_recent_events);
        // The adapter instance is kept so that a reload can be told apart by identity, not by item
        // count.
        RecyclerView.Adapter<?> shown = recent.getAdapter();

        // A new status from the controller (no event of this group) makes the page load again.
        controller.setMemUsage(60);
        waitFor(() -> recent.getAdapter() != shown, 10000);
        assertNotSame(shown, recent.getAdapter());
        // The title is read from the same view, so the reload kept the same group.
        assertEquals("Loading Dock", text(view, R.id.text_title));
    }

    /** Waits for the single view of the group with that title and returns its view. */
    private static View opened(MainActivity main, String title) {
        // Waiting for the inputs adapter as well as the title ensures that callers read a loaded
        // page, not one still showing the previous group's title.
        waitFor(() -> page(main) instanceof SingleViewFragment && page(main).getView() != null
                && text(page(main).getView(), R.id.text_title).equals(title)
                && ((RecyclerView) page(main).getView().findViewById(R.id.recycler_inputs)).getAdapter() != null, 10000);
        return page(main).getView();
    }
}
