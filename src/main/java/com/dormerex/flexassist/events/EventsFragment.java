/*
 * Shows the user's events as expandable group cards in a one-column list. onCreateView inflates
 * the layout, keeps the fragment arguments and calls update. update reads an optional group id
 * from those arguments and runs EventsAsyncTask for GetEventsData. Its callback builds EventsData,
 * the adapter and the grid, then expands and scrolls to the requested group, or shows a toast when
 * that group has no events. expandedGroupId is shared state: it is set from the arguments, changed
 * by the adapter's listener whenever a group expands, and read through getExpandedGroupId.
 */
package com.dormerex.flexassist.events;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexFragment;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.EventGroup;
import com.dormerex.flexassist.common.data.models.EventsData;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.events.tasks.EventsAsyncTask;
import com.dormerex.flexassist.events.tasks.results.GetEventsDataResult;

public class EventsFragment extends  FlexFragment {

    // UI
    private Activity activity;
    private Context context;
    private View rootView;
    private RelativeLayout layoutBody;
    private RecyclerView recyclerView;
    private EventsViewAdapter adapter;
    /**
     * With one span, each row holds one item, so the grid lays items out like a vertical list.
     */
    private final int NUM_EVENTS_PER_ROW = 1;

    // Network
    private EventsData eventsData;

    // Other
    private Bundle bundle;
    /**
     * Starts as NO_GROUP_ID_SELECTED so that scrollToPosition shows no toast when no group was
     * requested.
     */
    private int expandedGroupId = Constants.NO_GROUP_ID_SELECTED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // getActivity returns null when the fragment is not attached; rootView is still null here
        // because findViews has not run yet.
        if (activity == null) {
            showErrorDialog("Error Occurred", "Failed to load page.", true);
            return rootView;
        }
        context = activity.getApplicationContext();
        findViews(inflater, container);
        setVisibleBottomNav(View.VISIBLE);
        // Arguments are null when the fragment opens without a target group; update then keeps the
        // current expandedGroupId.
        bundle = getArguments();
        update();
        return rootView;
    }

    @Override
    public void update() {
        setCurrentFragment();

        if (bundle != null) {
            try {
                // Bundle.getInt returns 0 when the key is absent, and scrollToPosition treats 0 as
                // the system-events group.
                expandedGroupId = bundle.getInt(Constants.TAG_GROUP_ID);
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.showActionBarBackButton(true);
            } catch (NullPointerException ex) {
                SupportLog.log(ex);
                showErrorDialog("Something went wrong",
                        "Failed to parse bundle data: " + ex.getMessage(),
                        false);
                // Returning here means the events task never runs, so the list stays empty.
                return;
            }
        }

        new EventsAsyncTask(activity, new TaskCallback<GetEventsDataResult>() {
            @Override
            public void onComplete(GetEventsDataResult result) {
                if (result.isSuccess()) {
                    eventsData = new EventsData(result, getEventMapHashMap(), context);
                    // setupRecycler must run before scrollToPosition, which reads the adapter's
                    // groups and the layout manager it installs.
                    setupRecycler();
                    scrollToPosition();
                } else showErrorDialog("Error Occurred", result.getMessage(),true);
            }
        }).execute(TaskTypes.GetEventsData);
    }

    /**
     * Searches the adapter's groups in order for the one whose id matches expandedGroupId, opens
     * it and scrolls to its index i.
     */
    private void scrollToPosition() {
        if (eventsData.groupHasEvents(expandedGroupId)) {
            for (int i = 0; i < adapter.getGroups().size(); i++) {
                try {
                    EventGroup eventGroup = (EventGroup) adapter.getGroups().get(i);
                    int id = eventGroup.getGroupId();
                    if (expandedGroupId == id) {
                        adapter.toggleGroup(eventGroup);
                        recyclerView.getLayoutManager().scrollToPosition(i);
                        break;
                    }
                } catch (NullPointerException ex) {
                    SupportLog.log(ex);
                }
            }
        } else {
            // Display a message if no results are found
            if (expandedGroupId != Constants.NO_GROUP_ID_SELECTED) {
                String message;
                // For example, an id of 5 with no events shows "Group 5 has no events!", while 0
                // shows the system-events message.
                if (expandedGroupId == 0) message = "No system events!";
                else message = "Group " + expandedGroupId + " has no events!";
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void findViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_events, container, false);
        layoutBody = rootView.findViewById(R.id.body_section);
        recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    private void setupRecycler() {
        // Each call builds a new adapter over the current data; its listener records whichever
        // group the user expands.
        adapter = new EventsViewAdapter(eventsData.getData(), context, new EventsViewAdapter.OnItemClickListener() {
            @Override
            public void onGroupExpandedChange(int groupId) { expandedGroupId = groupId;}
        });
        recyclerView.setAdapter(adapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), NUM_EVENTS_PER_ROW);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                return NUM_EVENTS_PER_ROW;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null until the task's first successful result, so no expansion state is
        // saved before then.
        if (adapter != null) adapter.onSaveInstanceState(outState);
    }

    public int getExpandedGroupId() { return expandedGroupId; }

} // END OF CLASS
