/*
 * Shows the controller's groups as a single-column card list. onCreateView inflates the layout,
 * makes the bottom navigation visible and calls update. update marks this fragment as current and
 * runs SystemAsyncTask with GetSystemData. On success, the callback stores the system data, passes
 * its serial to setControllerSerial and builds a new adapter over its groups. Tapping a card opens
 * SingleViewFragment with the group's list index and id, while the view-events button selects the
 * events tab and opens EventsFragment with the group id.
 */
package com.dormerex.flexassist.groups;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexFragment;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Group;
import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.events.EventsFragment;
import com.dormerex.flexassist.singleview.SingleViewFragment;
import com.dormerex.flexassist.system.tasks.SystemAsyncTask;
import com.dormerex.flexassist.system.tasks.results.GetSystemDataResult;

public class GroupsFragment extends FlexFragment {

    private Activity activity;
    private FragmentManager fragmentManager;
    private View rootView;
    private boolean isFirstLoad;
    private GroupsViewAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SystemData systemData;
    private RelativeLayout layoutBody;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // rootView has not been inflated yet at this point, so the error path returns null as the
        // view.
        if(activity == null) {
            showErrorDialog("Error Occurred", "Failed to load page.", true);
            return rootView;
        }

        fragmentManager = getFragmentManager();
        if(fragmentManager == null) {
            showErrorDialog("Error Occurred", "Failed to load fragment manager.", true);
            return rootView;
        }

        // Must run before update, because the task callback uses recyclerView and systemData to
        // build the list.
        findViews(inflater, container);
        setVisibleBottomNav(View.VISIBLE);

        isFirstLoad = true;
        update();

        return rootView;
    }

    @Override
    public void update() {
        setCurrentFragment();
        new SystemAsyncTask(
                activity,
                new TaskCallback<GetSystemDataResult>() {
                    @Override
                    public void onComplete(GetSystemDataResult result) {
                        if(!result.isSuccess()) {
                            // A not-found result is treated as an empty state: no dialog is shown
                            // and no adapter is attached, so the list stays blank.
                            if(result.getMessage().equals(Constants.ERROR_SYSTEM_DATA_NOT_FOUND)) {
                                //Do nothing
                            } else {
                                showErrorDialog("Error Occurred", result.getMessage(), true);
                            }
                        } else {
                            systemData = result.getData();
                            // systemData is assigned before setupRecycler, because the adapter and
                            // its click handlers read the groups from it.
                            setControllerSerial(systemData.getSerial());
                            // Each successful update replaces both the layout manager and the
                            // adapter, so the previous adapter is discarded.
                            setupRecycler();

                            // The adapter was created on the line above, so it is never null here.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        ).execute(TaskTypes.GetSystemData);
    }

    private void findViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_groups, container, false);
        layoutBody = rootView.findViewById(R.id.body_section);
        recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    private void setupRecycler() {
        // A span count of 1 makes the grid a single column of cards.
        layoutManager = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GroupsViewAdapter(systemData.getGroups(),
                new GroupsViewAdapter.OnItemClickListener() {
                    @Override
                    public void onGroupCardClick(Group item) {
                        Bundle args = new Bundle();
                        // indexOf matches with equals and returns the first hit; the item comes
                        // from the same list the adapter shows, so it is found there.
                        args.putInt(Constants.TAG_ITEM_INDEX, systemData.getGroups().indexOf(item));
                        args.putInt(Constants.TAG_GROUP_ID, item.getId());
                        SingleViewFragment singleViewFragment = new SingleViewFragment();
                        singleViewFragment.setArguments(args);
                        switchFragment(singleViewFragment);
                    }

                    @Override
                    public void onViewEventsButtonClick(Group item) {
                        ((MainActivity)activity).setCheckedBottomNav(R.id.action_events);
                        EventsFragment eventsFragment = new EventsFragment();
                        Bundle args = new Bundle();
                        args.putInt(Constants.TAG_GROUP_ID, item.getId());
                        eventsFragment.setArguments(args);
                        switchFragment(eventsFragment);
                    }
                },
                getContext()
        );

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
