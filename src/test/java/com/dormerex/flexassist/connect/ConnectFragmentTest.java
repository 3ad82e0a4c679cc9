package com.dormerex.flexassist.connect;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.AppData;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ConnectFragmentTest extends AppTest {

    /** Job: the launch shows the connect page: title, details and the info cards (new user, then a user with data). */
    @Test
    public void launchShowsConnectPageWithInfoCards() throws Exception {
        MainActivity main = launch();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ConnectFragment);
        assertEquals("Flex Assistant", main.getSupportActionBar().getTitle().toString());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.nav_menu_view).getVisibility());
        assertEquals(main.getString(R.string.connect_title), ((TextView) main.findViewById(R.id.text_title)).getText().toString());
        assertEquals(main.getString(R.string.connect_details), ((TextView) main.findViewById(R.id.text_details)).getText().toString());

        // A new user without a token: the domain card, then the four info cards.
        assertEquals(5, pageCount(main));
        assertTrue(card(main, 0, R.id.domain_settings_details).contains(main.getString(R.string.domain_verification_text)));
        int[] titles = {R.string.info_title_0, R.string.info_title_1, R.string.info_title_2, R.string.info_title_3};
        for (int i = 0; i < titles.length; i++)
            assertEquals(main.getString(titles[i]), card(main, i + 1, R.id.connect_info_title));
        pager(main).setCurrentItem(0, false);
        runFor(200);
        saveScreen(main.findViewById(R.id.frame_layout), "connect");

        // A user with a token, an account and a last controller: one card with the account and both serials.
        AppData appData = new AppData(main);
        appData.setAuthToken("token-1207");
        appData.setAccountName("Harbor Street Offices");
        appData.setControllerSerial("FX2A00417");
        launched.pause().resume();
        runFor(600);
        assertEquals(1, pageCount(main));
        assertEquals("Account: Harbor Street Offices", card(main, 0, R.id.connect_info_title));
        String details = card(main, 0, R.id.connect_info_details);
        assertTrue(details, details.contains("Communicator Serial:\n" + appData.getCommunicatorSerial()));
        assertTrue(details, details.contains("Last Connected Controller:\nFX2A00417"));
        // The cards belong to their page: the replaced page took its cards along
        assertEquals(Collections.singletonList(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout)),
                main.getSupportFragmentManager().getFragments());
    }

    private static ViewPager2 pager(MainActivity main) {
        return main.findViewById(R.id.connect_info_view_pager);
    }

    private static int pageCount(MainActivity main) {
        return pager(main).getAdapter().getItemCount();
    }

    /** Pages the info pager to the card at position and returns the text of its view with the given id. */
    private static String card(MainActivity main, int position, int id) {
        pager(main).setCurrentItem(position, false);
        runFor(200);
        RecyclerView pages = (RecyclerView) pager(main).getChildAt(0);
        return ((TextView) pages.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
