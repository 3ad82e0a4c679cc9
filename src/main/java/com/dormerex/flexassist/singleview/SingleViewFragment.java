/*
 * Shows one group, either a door or the system controller, on a single screen: a header with icon,
 * name, id and tags, a collapsible details panel, the group's modules, its recent events and its
 * inputs. onCreateView checks the activity, arguments and FlexService, then update() reads the
 * group id and list index from the arguments and runs SingleViewAsyncTask. The task's callback
 * stores groups, modules, inputs and events in fields and only then calls the setup methods, which
 * read those fields. Prev/next buttons replace this fragment with a new one for the neighbouring
 * index, wrapping at both ends. Tapping an input sends it through FlexService and pauses the
 * service's event polling until a result or error returns.
 */
package com.dormerex.flexassist.singleview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.dormerex.flexassist.FlexService;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.FlexFragment;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.Group;
import com.dormerex.flexassist.common.data.models.Input;
import com.dormerex.flexassist.common.data.models.Module;
import com.dormerex.flexassist.common.data.models.RecentEventsData;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.events.EventsFragment;
import com.dormerex.flexassist.singleview.tasks.SingleViewAsyncTask;
import com.dormerex.flexassist.singleview.tasks.results.GetSingleViewDataResult;

import java.util.ArrayList;
import java.util.Date;

public class SingleViewFragment extends FlexFragment
{
	// Variables 
    // ====================================================================
	private View rootView;
	/**
	 * Arguments are kept so update() can read the group id and list index from them after
	 * onCreateView has checked they exist.
	 */
	private Bundle bundle;
	// Views - Header
    private RelativeLayout headerSection;
    private ImageView imageView;
    private TextView textViewId;
    private TextView textViewTitle;
    private TagContainerLayout tagContainerDetails;
    private TextView textViewDetails;
    private Button prevGroupBtn;
    private Button nextGroupBtn;
    // Views - Details
    private RelativeLayout detailsSection;
    private Button detailsExpanderBtn;
    // Views - Body
    private RelativeLayout bodySection;
    private RecyclerView modulesRecyclerView;
    private TextView textViewModulesHeader;
    private RecyclerView recentEventsRecyclerView;
    private RecyclerView inputsRecyclerView;

    // Data - Modules
    private ModulesViewAdapter modulesViewAdapter;
    /**
     * Subset of modules whose group id equals the current group's id, built by getGroupModules
     * once currentGroup is set.
     */
    private ArrayList<Module> groupModules;
    /**
     * Every module returned by the data task, across all groups.
     */
    private ArrayList<Module> modules;
    // Data - Recent Events
    private RecentEventsViewAdapter recentEventsViewAdapter;
    private RecentEventsData recentEventsData;
    // Data - Inputs
    private InputsViewAdapter inputsViewAdapter;
    private FlexService flexService;
    /**
     * Inputs of the current group; for a system group three system inputs are appended to this
     * list.
     */
    private ArrayList<Input> inputs;
    // Data - Group
    private Group currentGroup;
    /**
     * Groups from the last task result; indexOfCurrentGroup points into this list, and prev/next
     * navigation wraps over its size.
     */
    private ArrayList<Group> groups;
    /**
     * Id read from the arguments and passed to the data task; -1 until update() reads it.
     */
    private int groupId;
    /**
     * Position of the current group within groups, not its id.
     */
    private int indexOfCurrentGroup;
    // True while the section is collapsed, so that the next toggle expands it; the page starts collapsed.
    private boolean isDetailsSectionCollapsed = true;
    /**
     * Copied from the task result and shown in the details text only for a system group; empty
     * until the result arrives.
     */
    private String contAFW;
    private String contBFW;
	private Activity activity;
	private FragmentManager mFragmentManager;
    /**
     * Progress bar for the input being sent, kept in a field so the result callback can remove it
     * later.
     */
    private ProgressBar progressBar;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Without an activity the fragment cannot build views or reach the service, so it reports
        // the error and stops before inflating anything.
        activity = getActivity();
        if (activity == null)
        {
            showErrorDialog("Error Occurred", "Failed to load page.", true);
            return rootView;
        }

        mFragmentManager = getFragmentManager();

        // The arguments carry the group id and list index that update() needs; without them
        // nothing is loaded.
        bundle = this.getArguments();
        if (bundle == null)
        {
            showErrorDialog("Something went wrong", "Failed to pass values into Single View page.", false);
            return rootView;
        }

        // Views must be inflated before anything touches them, including the bottom-nav call below
        // and every setup method run later.
        findViews(inflater, container);
        setVisibleBottomNav(View.VISIBLE);

        // The service is needed to send inputs and to pause or resume event polling, so a missing
        // service stops the page here.
        flexService = getService();
        if (flexService == null)
        {
            showErrorDialog("Error Occurred", "Failed to connect to Flex II hub.", true);
            return rootView;
        }

        // Placeholder values; update() overwrites both from the arguments before the task runs.
        this.groupId = -1;
        this.indexOfCurrentGroup = 0;
        contAFW = "";
        contBFW = "";
        ((MainActivity)activity).showActionBarBackButton(true);

        // Starts the asynchronous load; rootView is returned right away and is filled in when the
        // task completes.
        update();
        return rootView;
    }

    /**
     * Update Single View UI after data fetched from server.
     */
    @Override
    public void update()
    {
        this.setCurrentFragment();

        // Get bundle data
        try
        {
            // Bundle.getInt returns 0 for a missing key, so an absent index selects the first
            // group and an absent id is passed to the task as 0.
            groupId = bundle.getInt(Constants.TAG_GROUP_ID);
            indexOfCurrentGroup = bundle.getInt(Constants.TAG_ITEM_INDEX);
        }
        catch (NullPointerException e)
        {
            SupportLog.log(e);
            showErrorDialog("Something went wrong", "Failed to parse bundle data: " + e.getMessage(), false);
            return;
        }

        // Get the data for Single View
        SingleViewAsyncTask singleViewAsyncTask = new SingleViewAsyncTask(groupId, activity, new TaskCallback<GetSingleViewDataResult>() {
            @Override
            public void onComplete(GetSingleViewDataResult result)
            {
                // The callback does all UI setup; a failed result shows its message and skips
                // everything below.
                if (!result.isSuccess())
                {
                    SingleViewFragment.this.showErrorDialog("Error Occurred", result.getMessage(), true);
                    return;
                }

                groups = result.getGroups();

                // Check if we've been passed in a valid index
                if (indexOfCurrentGroup < 0 || indexOfCurrentGroup >= groups.size())
                {
                    SingleViewFragment.this.showErrorDialog("Error Occurred", "Invalid index for group of index: " + indexOfCurrentGroup, true);
                    return;
                }
                // The index is checked against the freshly loaded list: with 4 groups, indices 0
                // to 3 reach this line, while 4 or -1 show an error instead.
                currentGroup = groups.get(indexOfCurrentGroup);

                // Order matters here: getGroupModules reads both modules and currentGroup, so both
                // must be assigned before it runs.
                modules = result.getModules();
                groupModules = getGroupModules();
                inputs = currentGroup.getInputs();
                // Built before setupRecentEventsRecyclerView, which appends an extra row to this
                // object's data list.
                recentEventsData = new RecentEventsData(result.getRecentEvents(), getEventMapHashMap(), getContext());
                contAFW = result.getContAFW();
                contBFW = result.getContBFW();

                // If it's a Controller (i.e. System group), add the System Inputs
                if (currentGroup.isSystemGroup())
                {
                    // Appends to the list obtained from currentGroup.getInputs(), so the extra
                    // inputs appear in the inputs list set up below.
                    addSystemInputs(inputs);
                }

                // Setup Views
                setupHeader();
                // Setup runs only after every field above is assigned: setupHeader needs groups
                // for the buttons, setupDetails needs contAFW and contBFW, and each recycler view
                // needs its list.
                setupDetails();
                setupModulesRecyclerView();
                setupRecentEventsRecyclerView();
                setupInputsRecyclerView();
            }
        });
        singleViewAsyncTask.execute(TaskTypes.GetSingleViewData);
    }

    /**
     * Finds all the views for this fragment.
     */
    private void findViews(@NonNull LayoutInflater inflater, @Nullable ViewGroup container)
    {
        // Find fragment's root view
        rootView = inflater.inflate(R.layout.fragment_single_view, container, false);

        // Header
        headerSection = rootView.findViewById(R.id.header_section);
        imageView = rootView.findViewById(R.id.image_view);
        textViewId = rootView.findViewById(R.id.text_id);
        textViewTitle = rootView.findViewById(R.id.text_title);
        tagContainerDetails = rootView.findViewById(R.id.tag_container_details);
        textViewDetails = rootView.findViewById(R.id.details_text);
        // The scrolling movement method lets long details text scroll inside the TextView instead
        // of being cut off.
        textViewDetails.setMovementMethod(new ScrollingMovementMethod());
        prevGroupBtn = rootView.findViewById(R.id.prev_group_btn);
        nextGroupBtn = rootView.findViewById(R.id.next_group_btn);

        // Details
        detailsSection = rootView.findViewById(R.id.details_section);
        detailsExpanderBtn = rootView.findViewById(R.id.details_expander_btn);

        // Body
        bodySection = rootView.findViewById(R.id.body_section);
        modulesRecyclerView = rootView.findViewById(R.id.recycler_modules);
        textViewModulesHeader = rootView.findViewById(R.id.recycler_modules_header);
        recentEventsRecyclerView = rootView.findViewById(R.id.recycler_recent_events);
        inputsRecyclerView = rootView.findViewById(R.id.recycler_inputs);
    }

    /**
     * Sets up header UI.
     */
    private void setupHeader()
    {
        // Set image
        if (currentGroup.isSystemGroup())
        {
            imageView.setImageResource(R.drawable.icon_settings_1); // Settings icon
        }
        else
        {
            // The plain door icon is kept for any status the switch does not list.
            int resourceId = R.drawable.icon_door;
            switch (currentGroup.getDoorStatus())
            {
                // UNKNOWN and ILLEGAL share the illegal icon; OPEN and LEFT_OPEN share the open
                // icon.
                case Constants.DOOR_STATUS_UNKNOWN:
                    resourceId = R.drawable.icon_door_illegal;
                    break;
                case Constants.DOOR_STATUS_OPEN:
                case Constants.DOOR_STATUS_LEFT_OPEN:
                    resourceId = R.drawable.icon_door_open;
                    break;
                case Constants.DOOR_STATUS_ILLEGAL:
                    resourceId = R.drawable.icon_door_illegal;
                    break;
            }
            imageView.setImageResource(resourceId);
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(FlexAssistUtilities.getOnGlobalLayoutListener(imageView));
        }

        // Set texts
        String name = "";
        // The port name comes from DOOR_NAME_MAP, keyed by group id, and stays empty when the id
        // is not a key.
        if (Constants.DOOR_NAME_MAP.containsKey(currentGroup.getId()))
        {
            name = Constants.DOOR_NAME_MAP.get(currentGroup.getId());
        }
        // The group's own name takes priority; the mapped name, possibly empty, is only a
        // fallback.
        textViewTitle.setText(currentGroup.hasName() ? currentGroup.getName() : name);

        // Check if category/name exists - otherwise don't include it
        if (name == null || name.equalsIgnoreCase(""))
        {
            // With no mapped name only the id line is shown; otherwise the "Port: " line is joined
            // in front of it.
            textViewId.setText(FlexAssistUtilities.createDetailsText("ID: ", currentGroup.getId()));
        }
        else
        {
            CharSequence categoryName = FlexAssistUtilities.createDetailsText("Port: ", name);
            CharSequence id = FlexAssistUtilities.createDetailsText("ID: ", currentGroup.getId());
            textViewId.setText(TextUtils.concat(categoryName, id));
        }

        // Setup tag container if it's a Door (i.e. group)
        if (!currentGroup.isSystemGroup())
        {
            // Tags are shown for doors only; a system group leaves the container untouched.
            FlexAssistUtilities.setupGroupTagContainerDetails(currentGroup, tagContainerDetails);
            tagContainerDetails.getViewTreeObserver().addOnGlobalLayoutListener(FlexAssistUtilities.getOnGlobalLayoutListener(tagContainerDetails));

            // Figure out header height
            ViewGroup.LayoutParams params = headerSection.getLayoutParams();
            // The header grows when the container holds six or more tags: 5 tags give the normal
            // height, 6 give the extra height. The new height applies only once the params are set
            // back on the section.
            params.height = tagContainerDetails.getTags().size() < 6 ?
                    getResources().getDimensionPixelSize(R.dimen.single_view_header_height_normal) :
                    getResources().getDimensionPixelSize(R.dimen.single_view_header_header_height_extra);
            headerSection.setLayoutParams(params);
        }

        // Set buttons
        prevGroupBtn.setVisibility(groups.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        // The listener is attached even when the button is hidden; navigateToNewGroup(false) moves
        // to the previous index.
        prevGroupBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                navigateToNewGroup(false);
            }
        });

        // Same rule as the previous button: visible only with more than one group, and INVISIBLE
        // rather than GONE so the button keeps its space in the layout.
        nextGroupBtn.setVisibility(groups.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        nextGroupBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                navigateToNewGroup(true);
            }
        });
    }

    /**
     * Sets up details UI.
     */
    private void setupDetails()
    {
        // Set onClick listeners for expanding/collapsing Details View
        detailsExpanderBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleDetailsSectionExpanded();
            }
        });

        // Also allow Details box itself to act as button for expanding/collapsing the Details View
        detailsSection.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleDetailsSectionExpanded();
            }
        });

        // Again, allow the details text to act as button for expanding/collapsing the Details View
        textViewDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleDetailsSectionExpanded();
            }
        });

        // Set details - text, etc.
        CharSequence cawId = FlexAssistUtilities.createDetailsText("CAW ID: ", currentGroup.getCawId());
        CharSequence cancelHoldOpen = FlexAssistUtilities.createDetailsText("Cancel Hold Open Time (sec): ", currentGroup.getCancelHoldOpen());
        // System groups get four lines (CAW ID, cancel hold open time, ContAFW, ContBFW); doors
        // get only the first two.
        CharSequence text = currentGroup.isSystemGroup() ? TextUtils.concat(cawId,
                cancelHoldOpen,
                FlexAssistUtilities.createDetailsText("ContAFW: ", contAFW),
                FlexAssistUtilities.createDetailsText("ContBFW: ", contBFW)) :
                TextUtils.concat(cawId, cancelHoldOpen);
        textViewDetails.setText(text);

        // Reset details - expanded state
        if (isDetailsSectionCollapsed)
        {
            // Setting the flag to false makes the toggle take its collapse branch, apply the
            // collapsed height and flip the flag back to true, so on first load the collapsed
            // layout is actually applied. If the flag is already false, the section keeps its
            // expanded state.
            isDetailsSectionCollapsed = false;
            toggleDetailsSectionExpanded();
        }
    }

    /**
     * Expands or collapses the "Details" View based on its current view state.
     * This is done by changing its layout params.
     */
    private void toggleDetailsSectionExpanded()
    {
        // The height change takes effect only when the params are handed back through
        // setLayoutParams at the end of the method.
        ViewGroup.LayoutParams params = detailsSection.getLayoutParams();
        if (isDetailsSectionCollapsed)
        {
            // Expand Details View to full height of page
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Update button text
            detailsExpanderBtn.setText(R.string.expand_up);

            // Show Modules Header and RecyclerView
            if (!currentGroup.isSystemGroup())
            {
                // Modules are shown only for doors; for a system group they stay hidden in both
                // states.
                textViewModulesHeader.setVisibility(View.VISIBLE);
                modulesRecyclerView.setVisibility(View.VISIBLE);
            }

            // Hide Body View - Recent Events and Inputs
            bodySection.setVisibility(View.GONE);

            // Hide Bottom Navigation bar
            setVisibleBottomNav(View.GONE);
        }
        else
        {
            // Collapse Details View, back to normal height
            params.height = getResources().getDimensionPixelSize(R.dimen.single_view_details_view_height_collapsed);

            // Update button text
            detailsExpanderBtn.setText(R.string.expand_down);

            // Hide Modules Header and RecyclerView
            textViewModulesHeader.setVisibility(View.GONE);
            modulesRecyclerView.setVisibility(View.GONE);

            // Show Body View - Recent Events and Inputs
            bodySection.setVisibility(View.VISIBLE);

            // Show Bottom Navigation bar
            setVisibleBottomNav(View.VISIBLE);
        }
        detailsSection.setLayoutParams(params);
        // The flag is flipped last, so throughout the method it still holds the state being left.
        isDetailsSectionCollapsed = !isDetailsSectionCollapsed;
    }

    /**
     * Sets up RecyclerView for Modules.
     */
    private void setupModulesRecyclerView()
    {
        // A horizontal list of the current group's modules; it is visible only while the details
        // section is expanded.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        modulesRecyclerView.setLayoutManager(layoutManager);
        modulesViewAdapter = new ModulesViewAdapter(groupModules, new ModulesViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Module item)
            {
            }
        }, getContext());
        modulesRecyclerView.setAdapter(modulesViewAdapter);
    }

    /**
     * Sets up RecyclerView for Recent Events.
     */
    private void setupRecentEventsRecyclerView()
    {
        // Setup Recycler View
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recentEventsRecyclerView.setLayoutManager(layoutManager);

        // Add "View all Events" row to end of list
        Event viewAllEventsRow = new Event();
        // The extra row is marked only by this title and the current time, and it goes after the
        // events loaded into RecentEventsData.
        viewAllEventsRow.setTitle(Constants.VIEW_ALL_EVENTS);
        viewAllEventsRow.setDateTime(new Date());
        recentEventsData.getData().add(viewAllEventsRow);

        // The adapter receives the current group's id and hands it back through
        // onViewAllEventsClick.
        recentEventsViewAdapter = new RecentEventsViewAdapter(recentEventsData.getData(), currentGroup.getId(), new RecentEventsViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Event clickedEvent) {
                // Show alert dialog with event details
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The dialog's only button does nothing beyond the default dismiss, and the dialog
                // can also be cancelled.
                builder.setTitle(clickedEvent.getTitle())
                        .setMessage(FlexAssistUtilities.buildEventDialogMessage(clickedEvent))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Close the dialog
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void onViewAllEventsClick(int groupId) {
                // The new bundle carries only the group id; EventsFragment gets no list index.
                setCurrentFragment();
                // Go to Events page
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.TAG_GROUP_ID, groupId);
                EventsFragment eventsFragment = new EventsFragment();
                eventsFragment.setArguments(bundle);
                switchFragment(eventsFragment);
            }
        }, rootView, getContext());
        recentEventsRecyclerView.setAdapter(recentEventsViewAdapter);
        recentEventsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(FlexAssistUtilities.getOnGlobalLayoutListener(recentEventsRecyclerView));
    }

    /**
     * Sets up RecyclerView for Inputs.
     */
    private void setupInputsRecyclerView()
    {
        // Setup Recycler View
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 1);
        // A one-column grid, so inputs stack vertically as in a list.
        inputsRecyclerView.setLayoutManager(layoutManager);

        inputsViewAdapter = new InputsViewAdapter(inputs, new InputsViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Input item, int position)
            {
                // The card for the clicked position is looked up through the layout manager, then
                // its default section is swapped for its results section to show progress.
                RelativeLayout clickedCardInput = (RelativeLayout)inputsRecyclerView.getLayoutManager().findViewByPosition(position);
                RelativeLayout sectionInputsDefault = clickedCardInput.findViewById(R.id.card_inputs_section_default);
                RelativeLayout sectionInputsResults = clickedCardInput.findViewById(R.id.card_inputs_section_results);
                TextView titleInputs = clickedCardInput.findViewById(R.id.results_title_inputs);
                TextView detailsInputs = clickedCardInput.findViewById(R.id.results_details_inputs);

                // Display input sending progress to user
                progressBar = FlexAssistUtilities.createProgressBar(R.id.results_title_inputs, sectionInputsResults, getContext());
                // The whole list is disabled while a command is in flight, so a second input
                // cannot be sent or replace progressBar before the result returns.
                FlexAssistUtilities.setViewAndChildrenEnabled(inputsRecyclerView, false);
                titleInputs.setText("");
                detailsInputs.setText("");
                sectionInputsDefault.setVisibility(View.INVISIBLE);
                sectionInputsResults.setVisibility(View.VISIBLE);

                // Stop the GetEventsBackgroundTask while the input command is sent
                flexService.stopGetEventsBackgroundTask();

                // Send input command
                flexService.input(new FlexService.CommandListener() {
                    public void onResult(String result)
                    {
                        // Both outcomes go through setResult, so the UI is restored and polling
                        // restarted whether the command succeeds or fails.
                        setResult("Result: ", result);
                    }

                    public void onError(String error)
                    {
                        SupportLog.log("SendInput command failed: " + error);
                        setResult("Error: ", error);
                    }

                    private void setResult(final String titleText, final String msg)
                    {
                        // View changes are posted through runOnUiThread, whatever thread delivers
                        // the result.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Hide progress bar
                                FlexAssistUtilities.setViewAndChildrenEnabled(inputsRecyclerView, true);
                                FlexAssistUtilities.removeProgressBar(progressBar);

                                // Display input sending result(s) to user - Toast
                                Toast toast = Toast.makeText(getContext(), FlexAssistUtilities.createDetailsText(titleText, msg, false), Toast.LENGTH_SHORT);
                                toast.show();
                                // The card returns to its default section once the result has been
                                // shown as a toast.
                                sectionInputsDefault.setVisibility(View.VISIBLE);
                                sectionInputsResults.setVisibility(View.INVISIBLE);

                                // Event polling, stopped just before the command was sent,
                                // restarts here after either a result or an error.
                                flexService.startGetEventsBackgroundTask();
                            }
                        });
                    }
                }, item);
            }
        }, rootView);
        inputsRecyclerView.setAdapter(inputsViewAdapter);
    }

    /**
     * Adds three fixed system inputs (Aux In, Tamper, UPS), each tied to the current group's id
     * and its input constant; it does not check for entries already in the list.
     */
    private void addSystemInputs(@NonNull ArrayList<Input> inputs)
    {
        inputs.add(new Input(currentGroup.getId(), "Aux In", Constants.INPUT_ENUM_AUX_IN));
        inputs.add(new Input(currentGroup.getId(), "Tamper", Constants.INPUT_ENUM_TAMPER));
        inputs.add(new Input(currentGroup.getId(), "UPS", Constants.INPUT_ENUM_UPS));
    }

    /**
     * Builds a fresh SingleViewFragment for the neighbouring index and switches to it; the new
     * fragment loads its data again through its own task.
     */
    private void navigateToNewGroup(boolean next)
    {
        // Navigate to new group Single View
        Bundle bundle = new Bundle();
        // The index is derived from indexOfCurrentGroup and groups.size(), with wrap-around at
        // both ends.
        int itemIndex = getNewItemIndex(next);
        bundle.putInt(Constants.TAG_ITEM_INDEX, itemIndex);

        // Check if we've been passed in a valid index
        if (itemIndex >= groups.size())
        {
            showErrorDialog("Error Occurred", "Invalid index for group of index: " + itemIndex, true);
            return;
        }
        // The group id is taken from the loaded list at the new index, so the new page gets both
        // values its update() reads.
        bundle.putInt(Constants.TAG_GROUP_ID, groups.get(itemIndex).getId());
        SingleViewFragment singleViewFragment = new SingleViewFragment();
        singleViewFragment.setArguments(bundle);
        switchFragment(singleViewFragment);
    }

    /**
     * Wraps in both directions: with 3 groups, next from index 2 gives 3, which exceeds 2, so it
     * becomes 0; previous from 0 gives -1, so it becomes 2. With one group, both directions return
     * 0.
     */
    private int getNewItemIndex(boolean next)
    {
        int maxIndex = groups.size() - 1;
        int newItemIndex = -1;
        if (next)
        {
            newItemIndex = indexOfCurrentGroup + 1;

            // Wrap around to 0 if we exceed the max index
            if (newItemIndex > maxIndex)
            {
                newItemIndex = 0;
            }
        }
        else
        {
            newItemIndex = indexOfCurrentGroup - 1;

            // Wrap around to the largest index if we fall to less than 0
            if (newItemIndex < 0)
            {
                newItemIndex = maxIndex;
            }
        }
        return newItemIndex;
    }

    /**
     * A linear filter over all modules that keeps their original order and returns an empty list
     * when no module matches; it needs both modules and currentGroup assigned first.
     */
    private ArrayList<Module> getGroupModules()
    {
        ArrayList<Module> groupModules = new ArrayList<>();
        for (int i = 0; i < modules.size(); i++)
        {
            Module module = modules.get(i);
            if (module.getGroupId() == currentGroup.getId())
            {
                groupModules.add(module);
            }
        }
        return groupModules;
    }

    /**
     * Returns the list index read from the arguments, which can be set before the data has loaded.
     */
    public int getItemIndex()
    {
        return indexOfCurrentGroup;
    }

    /**
     * A system group reports ID_SYSTEM_INPUTS instead of its id; before the data loads,
     * currentGroup is null and the argument id, or -1 before update() runs, is returned.
     */
    public int getGroupId()
    {
        return currentGroup != null && currentGroup.isSystemGroup() ? Constants.ID_SYSTEM_INPUTS : groupId;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Nothing beyond the default state is saved; the group id and index come back from the
        // fragment arguments.
        super.onSaveInstanceState(savedInstanceState);
    }
}
