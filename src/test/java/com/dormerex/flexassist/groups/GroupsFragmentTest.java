/*
 * Checks the Groups page: it shows one card per door in the controller's status and then the
 * system group, with titles, ids and icons. Tapping a card opens that group's single view. The
 * view-events button opens the Events page with that group expanded and moves the bottom
 * navigation selection. Its public static helpers openGroups, card, page and text are shared with
 * EventsFragmentTest, and they wait on the looper through AppTest's runFor and waitFor.
 */
package com.dormerex.flexassist.groups;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.events.EventsFragment;
import com.dormerex.flexassist.singleview.SingleViewFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GroupsFragmentTest extends AppTest {

    @Test
    public void cardsOpenSingleViewAndEvents() throws Exception {
        MainActivity main = launch();
        connect();
        RecyclerView list = openGroups(main);

        // A card per door of the controller's status, then the system group.
        assertEquals(3, list.getAdapter().getItemCount());
        // Each row holds the title and id text for a position: the two doors of port C at
        // positions 0 and 1, and the system group last with id 0.
        String[][] expected = {{"Front Entrance", "Port: C - Door 1\nID: 33\n"}, {"Loading Dock", "Port: C - Door 2\nID: 34\n"},
                {"System Inputs", "ID: 0\n"}};
        for (int i = 0; i < 3; i++) {
            View card = card(list, i);
            assertEquals(expected[i][0], text(card, R.id.groups_card_title_view));
            assertEquals(expected[i][1], text(card, R.id.groups_card_id_view));
        }
        // Icons are compared by the resource the drawable was created from, so the system card and
        // a door card get different drawables.
        assertEquals(R.drawable.icon_settings_1, image(card(list, 2), R.id.image_groups));
        assertEquals(R.drawable.icon_door, image(card(list, 0), R.id.image_groups));
        saveScreen(list, "groups");

        // Tapping a card opens that group's single view.
        card(list, 1).performClick();
        // The wait also requires the title to read Loading Dock, so the checks below see the page
        // for the tapped card and not one that is still loading.
        waitFor(() -> page(main) instanceof SingleViewFragment && page(main).getView() != null
                && text(page(main).getView(), R.id.text_title).equals("Loading Dock"), 10000);
        assertEquals(34, ((SingleViewFragment) page(main)).getGroupId());
        // The item index matches the tapped position 1, while the group id is the door's 34.
        assertEquals(1, ((SingleViewFragment) page(main)).getItemIndex());

        // View events opens the Events page on that group (which has no events yet).
        list = openGroups(main);
        card(list, 1).findViewById(R.id.groups_card_view_events_btn).performClick();
        // Group 34 has no events, so the Events page shows a toast naming that group instead of a
        // list of its events.
        waitFor(() -> page(main) instanceof EventsFragment && "Group 34 has no events!".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(34, ((EventsFragment) page(main)).getExpandedGroupId());
        assertEquals(R.id.action_events, ((BottomNavigationView) main.findViewById(R.id.nav_menu_view)).getSelectedItemId());
    }

    /** Opens the Groups page from the bottom navigation and waits for its cards. */
    public static RecyclerView openGroups(MainActivity main) {
        // Two waits, each of up to 10 s: first for the Groups fragment to have a view, then for
        // its list to have an adapter and at least one laid-out child.
        main.findViewById(R.id.action_groups).performClick();
        waitFor(() -> page(main) instanceof GroupsFragment && page(main).getView() != null, 10000);
        RecyclerView list = page(main).getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0, 10000);
        return list;
    }

    /** The card at that position, scrolled into view. */
    public static View card(RecyclerView list, int position) {
        // A position off screen has no view holder until the list lays it out, so the list is
        // scrolled and the looper runs before the holder is read.
        list.scrollToPosition(position);
        runFor(150);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Reads, through the Robolectric shadow of the drawable, the resource id it was inflated from.
     */
    private static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
