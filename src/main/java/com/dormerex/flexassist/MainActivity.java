package com.dormerex.flexassist;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.shasin.notificationbanner.Banner;
import com.dormerex.cyberlib.activities.ActivityStarter;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;
import com.dormerex.cyberlib.models.NotebookParams;
import com.dormerex.cyberlib.notebook.NotebookActivity;
import com.dormerex.flexassist.common.AdminLoginDialog;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.FlexFragment;
import com.dormerex.flexassist.common.LoadingDialog;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.mapping.EventMap;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.connect.ConnectFragment;
import com.dormerex.flexassist.events.EventsFragment;
import com.dormerex.flexassist.events.tasks.EventsAsyncTask;
import com.dormerex.flexassist.groups.GroupsFragment;
import com.dormerex.flexassist.settings.AboutActivity;
import com.dormerex.flexassist.settings.SettingsActivity;
import com.dormerex.flexassist.settings.TechSupportActivity;
import com.dormerex.flexassist.settings.tasks.CawAsyncTask;
import com.dormerex.flexassist.singleview.SingleViewFragment;
import com.dormerex.flexassist.system.SystemFragment;
import com.dormerex.flexassist.system.tasks.SystemAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hosts the bottom-navigation pages in one frame and drives them from USB state. It starts and
 * binds FlexService and receives its broadcasts. It turns event JSON from those broadcasts into
 * stored events or status data, and it handles the admin login dialog results.
 */
public class MainActivity extends AppCompatActivity implements AdminLoginDialog.AdminLoginDialogListener {
    private Fragment mCurrentFragment;

    protected NotebookParams nbParams;
    private FragmentManager mFragmentManager;

    private ActionBar mActionBar;
    private BottomNavigationView bottomNavigationView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private IntentFilter usbFilter;
    private BroadcastReceiver usbReceiver;

    private String controllerSerial;

    private LogoutUserTimer logoutTimer;

    private AppData appData;

    private boolean isConnectedToController;
    private boolean isGranted;
    private boolean isErrorDialogDisplayed;
    private boolean isEmailingDiagnostics;
    private boolean isOpeningSettings;

    /**
     * Last non-connect page shown, so that a regained USB permission can return to it.
     * ConnectFragment is never recorded here.
     */
    private Class<?> lastKnownPage;
    /**
     * Both this and the group id are -1 until a SingleViewFragment has been shown.
     * switchFragment(boolean) rebuilds a single view page only when both differ from -1.
     */
    private int lastKnownPageItemIndex;
    private int lastKnownPageGroupId;

    private HashMap<Integer, EventMap> eventMapHashMap;

    private ServiceConnection connection;
    FlexService mService;
    LoadingDialog loadingDialog;
    boolean mBound = false;
    private UsbManager usbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppData is created before super.onCreate because the serial, the admin session and the
        // issue task below all read or write it.
        appData = new AppData(this);

        // A serial is generated only when none is stored, so an existing communicator serial is
        // kept across launches.
        if (appData.getCommunicatorSerial().equals("")) {
            String newCommSerial = FlexAssistUtilities.genRandomSerial();
            appData.setCommunicatorSerial(newCommSerial);
        }

        // Every create starts with no admin session. The LogoutUserTimer that ends a session
        // belongs to a single activity instance, so a session from an earlier instance would have
        // no timer.
        if (!appData.getAdminSession().equals(""))
            appData.setAdminSession("");

        // If an issue number was passed in, authenticate the communicator
        Intent intent = this.getIntent();
        // The issue task only starts here. Its success or failure dialogs come later from the
        // callback.
        if (intent.getStringExtra(Constants.TAG_ISSUE_NUMBER) != null) {
            String issueNum = intent.getStringExtra(Constants.TAG_ISSUE_NUMBER);
            issueCommunicator(issueNum);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize global variables
        isGranted = false;
        isErrorDialogDisplayed = false;
        isEmailingDiagnostics = false;
        isOpeningSettings = false;
        // -1 is the "no single view item recorded" marker checked in switchFragment(boolean).
        lastKnownPageItemIndex = -1;
        lastKnownPageGroupId = -1;
        controllerSerial = "";

        // Snapshot of the credentials at create time. openNotebook rebuilds it, so later changes
        // such as a new admin session reach the notebook.
        nbParams = new NotebookParams(appData.getCommunicatorSerial(), appData.getAccountName(),
                appData.getAuthToken(), appData.getServerURL(), appData.getCookie(), appData.getAdminSession());

        // Get the event mapping data from the XML file
        eventMapHashMap = getEventMapping();

        // Must be assigned before isUSBDeviceAttached is called, because that method dereferences
        // usbManager.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Any attached USB device counts, not only the controller.
        isConnectedToController = isUSBDeviceAttached();

        // Set up the BroadcastReceiver
        usbReceiver = getNewMainActReceiver();

        // Register receiver in Android OS & update USB status
        usbFilter = new IntentFilter();
        usbFilter.addAction(Constants.MAIN_ACT_USB_ATTACHED);
        usbFilter.addAction(Constants.MAIN_ACT_USB_DETACHED);
        usbFilter.addAction(Constants.MAIN_ACT_USB_PERMISSION);
        usbFilter.addAction(Constants.MAIN_ACT_ACTION_RESPONSE);
        usbFilter.addAction(Constants.MAIN_ACT_ERROR_RESPONSE);
        // NOT_EXPORTED keeps other apps from delivering these custom actions to the receiver.
        ContextCompat.registerReceiver(this, usbReceiver, usbFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The service is started as well as bound, so it keeps running when onStop unbinds. It is
        // stopped only in onDestroy. mService is still null at this point because binding happens
        // in onStart.
        startService();
        setupActivity();

        // Check the controller's firmware on the server
        new CawAsyncTask(appData, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) { }
        }).execute(TaskTypes.CheckFirmware);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to FlexService
        Intent intent = new Intent(this, FlexService.class);
        // A new connection object is made on every start. onStop unbinds this same object.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // We've bound to FlexService, cast the IBinder and get the FlexService instance
                FlexService.FlexBinder binder = (FlexService.FlexBinder) service;
                mService = binder.getService();
                mBound = true;
                // The permission request needs mService, so it can only run once the binding has
                // completed.
                tryRequestingFlexPermissions();
            }
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
        bindService(intent, connection, BIND_AUTO_CREATE);

        isEmailingDiagnostics = false;
        isOpeningSettings = false;
    }

    /**
     * Going back to the connect page passes true, which uses commitAllowingStateLoss. By the time
     * onStop runs the state may already be saved, and a plain commit() would throw
     * IllegalStateException. Emailing diagnostics or opening settings leaves the current page in
     * place.
     */
    @Override
    protected void onStop() {
        // Return to the connect page when stopped, unless emailing diagnostics or opening settings
        if (mCurrentFragment != null &&
                mCurrentFragment.getClass() != ConnectFragment.class &&
                !isEmailingDiagnostics && !isOpeningSettings)
            switchFragment(new ConnectFragment(), true);

        super.onStop();

        // onServiceDisconnected is not called for an explicit unbind, so mBound is reset by hand.
        unbindService(connection);
        mBound = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isEmailingDiagnostics = false;
        isOpeningSettings = false;

        if (!isUSBDeviceAttached() && !isGranted) { // Show the connect page if USB was detached in background
            switchFragment(new ConnectFragment(), false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service's lifetime ends with the activity, not with the binding.
        stopService();
        unregisterReceiver(usbReceiver); // Unregister the USB Receiver
        // The admin session's timer belongs to this instance too; a new one clears the session.
        if (logoutTimer != null)
            logoutTimer.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //region Navigation Setup and Navigation Methods

    // Register the bottom navigation and action bar click listeners
    private void setupActivity() {
        mActionBar = getSupportActionBar();

        mFragmentManager = getSupportFragmentManager();
        loadingDialog = new LoadingDialog(this);

        // Set up the SwipeRefreshLayout in the view
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCurrentFragment();
            }
        });

        // Set up the BottomNavigationView item click listener
        bottomNavigationView = findViewById(R.id.nav_menu_view);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_system:
                                switchFragment(new SystemFragment(), false);
                                break;

                            case R.id.action_groups:
                                switchFragment(new GroupsFragment(), false);
                                break;

                            case R.id.action_events:
                                switchFragment(new EventsFragment(), false);
                                break;

                            default:
                                return false;
                        }
                        return true;
                    }
                });

        // isGranted was just set to false in onCreate and no broadcast can be handled in between
        // on the main thread, so the first page here is always ConnectFragment.
        if (isConnectedToController && isGranted)
            switchFragment(new SystemFragment(), false);
        else
            switchFragment(new ConnectFragment(), false);
    }

    // Sets the item with the given ID as the checked item. The ID should be one of the
    // bottom navigation actions
    public void setCheckedBottomNav(int ID) {
        // ID must exist in the bottom menu. findItem returns null otherwise, and setChecked then
        // throws.
        bottomNavigationView.getMenu()
                .findItem(ID).setChecked(true);
    }

    // Sets the buttons in the bottomNavigationView as enabled or disabled
    public void setEnabledBottomNav(boolean enabled) {
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++)
            bottomNavigationView.getMenu().getItem(i).setEnabled(enabled);
    }

    // Sets the bottomNavigationView as visible or invisible
    public void setVisibleBottomNav(int flag) {
        // The bottom navigation items are enabled only when the view is made visible:
        //  - If the flag is View.VISIBLE, setEnabledBottomNav is set to true
        //  - If the flag is anything else (View.INVISIBLE or View.GONE), setEnabledBottomNav
        //    is set to false
        bottomNavigationView.setVisibility(flag);
        setEnabledBottomNav(flag == View.VISIBLE);
    }

    // Calls the fragment switching function with the default fragment (or previous fragment)
    // based on if (or what) connection was established
    private void switchFragment(boolean allowStateLoss) {
        // SystemFragment is the fallback when there is no last page. It is also used when the last
        // page was a single view page without a recorded item and group.
        Fragment initialFragment = new SystemFragment();

        // If we have a last known page, go to that page
        if (lastKnownPage != null) {
            if (lastKnownPage == GroupsFragment.class) {
                initialFragment = new GroupsFragment();
            }
            else if (lastKnownPage == EventsFragment.class) {
                initialFragment = new EventsFragment();
            }
            else if (lastKnownPage == SingleViewFragment.class) {
                // If we have item data that we can send to a single view fragment, create, init,
                // and use a new single view fragment
                if (lastKnownPageItemIndex != -1 && lastKnownPageGroupId != -1) {
                    Bundle args = new Bundle();
                    args.putInt(Constants.TAG_ITEM_INDEX, lastKnownPageItemIndex);
                    args.putInt(Constants.TAG_GROUP_ID, lastKnownPageGroupId);

                    initialFragment = new SingleViewFragment();
                    initialFragment.setArguments(args);
                }
            }
        }

        // Switch to the requested fragment
        switchFragment(initialFragment, allowStateLoss);
    }

    /**
     * Shows fragment in the frame and records it as current. A null fragment or the instance that
     * is already current is rejected with an error dialog. Every transaction is added to the back
     * stack. allowStateLoss selects commitAllowingStateLoss, for callers such as broadcasts and onStop
     * where the state may already be saved.
     */
    public void switchFragment(Fragment fragment, boolean allowStateLoss) {
        if (mFragmentManager == null) {
            SupportLog.log("Tried to switch fragment, but Fragment Manager is null.");
            showErrorDialog("Error", "Fragment manager is null.", true);
            return;
        }

        // This is an identity check, so a new instance of the current page's class is accepted.
        if (fragment == null || mCurrentFragment == fragment) { // The new fragment must exist and not already be current
            SupportLog.log("Tried to switch fragment, but the new fragment was invalid.");
            showErrorDialog("Failed page navigation", "Failed to navigate to the requested page", true);
            return;
        }

        Class<?> newFragmentClass = fragment.getClass();

        showActionBarBackButton(false);
        // This also shows or hides the bottom navigation, depending on the controller serial and
        // the page.
        setActionBarTitle(fragment);

        if (newFragmentClass == SystemFragment.class) {
            setCheckedBottomNav(R.id.action_system);
        }
        else if (newFragmentClass == GroupsFragment.class) {
            setCheckedBottomNav(R.id.action_groups);
        }
        else if (newFragmentClass == EventsFragment.class) {
            setCheckedBottomNav(R.id.action_events);
        }

        // Start the get events background task with a delay and clear any saved files
        if (mService != null) {
            // The events background task is restarted, with the delay argument 1000, on every page
            // change once the service is bound.
            mService.startGetEventsBackgroundTask(1000);
        }
        // Every navigation deletes everything in getFilesDir(), so nothing stored there outlives a
        // page change.
        clearFiles();

        // Replace the fragment in Android OS
        if (mCurrentFragment == null) { //use simple add();
            mFragmentManager.beginTransaction()
                    .add(R.id.frame_layout, fragment, newFragmentClass.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(newFragmentClass.getSimpleName())
                    .commit();
        } else {
            // The two branches differ only in the commit method.
            if (allowStateLoss)
                mFragmentManager.beginTransaction()
                        .replace(R.id.frame_layout, fragment, newFragmentClass.getSimpleName())
                        .addToBackStack(newFragmentClass.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commitAllowingStateLoss();
            else
                mFragmentManager.beginTransaction()
                        .replace(R.id.frame_layout, fragment, newFragmentClass.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .addToBackStack(newFragmentClass.getSimpleName())
                        .commit();
        }
        // mCurrentFragment is updated right away, even though the transaction itself runs later.
        mCurrentFragment = fragment; // Update current fragment to the requested fragment
        if (newFragmentClass != ConnectFragment.class) {
            // Update the last known page
            lastKnownPage = fragment.getClass();
            // If the fragment is a single view fragment, set the last known item and group index from the fragment
            if (newFragmentClass == SingleViewFragment.class) {
                lastKnownPageItemIndex = ((SingleViewFragment)mCurrentFragment).getItemIndex();
                lastKnownPageGroupId = ((SingleViewFragment)mCurrentFragment).getGroupId();
            }
        }
    } //switchFragment()


    /**
     * Every page put in the frame must extend FlexFragment, or the cast below throws
     * ClassCastException. A refresh also re-enables the bottom navigation buttons.
     */
    public void refreshCurrentFragment() {
        if (mFragmentManager == null || mCurrentFragment == null || swipeRefreshLayout == null) {
            return;
        }

        // Update the fragment (a page whose transaction has not run yet loads its own data when it is created)
        if (mCurrentFragment.isAdded())
            ((FlexFragment)mCurrentFragment).update();

        // Cancel the refresh animation
        swipeRefreshLayout.setRefreshing(false);

        setEnabledBottomNav(true);
    }

    // Handles new events that don't belong to a specific group
    public void refreshNewEvent(boolean isStatusUpdate) {
        // -1 stands for "no group". An Events page refreshes for it only when its expanded group
        // id is also -1.
        refreshNewEvent(Constants.NO_GROUP_ID_SELECTED, isStatusUpdate);
    }

    // Handles new events for a certain group
    public void refreshNewEvent(int eventGroupID, boolean isStatusUpdate) {
        // mCurrentFragment must not be null here. addStatusToDb checks this before calling, but
        // addEventToDb does not.
        Class<?> fragmentClass = mCurrentFragment.getClass();

        // On the Events page, only an event for the currently expanded group triggers a refresh.
        // Status updates do not.
        if (fragmentClass == EventsFragment.class) { // Check if the current page is the Events page
            int selectedGroupID = ((EventsFragment)mCurrentFragment).getExpandedGroupId();
            if (eventGroupID == selectedGroupID) {
                refreshCurrentFragment();
            }
        } else if (fragmentClass == SingleViewFragment.class) { // Check if the current page is one of the single view pages
            int groupIDofSingleView = ((SingleViewFragment)mCurrentFragment).getGroupId();
            // Refresh if mCurrentFragment's group == eventGroupID OR
            // if this is a status update
            if (eventGroupID == groupIDofSingleView || isStatusUpdate) {
                // Check if there's an ongoing get events background task
                if (isSafeRefresh()) {
                    refreshCurrentFragment();
                }
            }
        } else if (isStatusUpdate && (fragmentClass == GroupsFragment.class || fragmentClass == SystemFragment.class)){
            refreshCurrentFragment();
        }

        // Same last-page bookkeeping as in switchFragment, so a page reached without
        // switchFragment is still restored later.
        if (fragmentClass != ConnectFragment.class) {
            // Update the last known page
            lastKnownPage = mCurrentFragment.getClass();
            // If the fragment is a single view fragment, set the last known item and group index from the fragment
            if (fragmentClass == SingleViewFragment.class) {
                lastKnownPageItemIndex = ((SingleViewFragment)mCurrentFragment).getItemIndex();
                lastKnownPageGroupId = ((SingleViewFragment)mCurrentFragment).getGroupId();
            }
        }
    }
    //endregion

    //region Menu Methods

    // Inflate the action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);

        return true;
    }

    // Set the actions for when the items in the action bar are clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The animation is started first and refreshCurrentFragment stops it again once the
            // update call returns.
            case R.id.action_refresh:
                // Start the refresh animation
                swipeRefreshLayout.setRefreshing(true);
                refreshCurrentFragment();
                return true;

            case R.id.action_technical_support:
                ActivityStarter.builder().useContext(MainActivity.this).newActivity(TechSupportActivity.class).start(false);
                return true;

            case R.id.action_about:
                ActivityStarter.builder().useContext(MainActivity.this).newActivity(AboutActivity.class).start(false);
                return true;

            case R.id.action_settings:
                ActivityStarter.builder().useContext(MainActivity.this).newActivity(SettingsActivity.class).start(false);
                return true;

            // This case uses break, not return, so super.onOptionsItemSelected also runs after the
            // back handling.
            case android.R.id.home: // the back button on the top-left, android.R.id.home is a specific ID for this back button
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Helper Functions Section

    public void setCurrentFragment(Fragment fragment) {
        this.mCurrentFragment = fragment;
    }

    public void showAlertDialog(String titleDialog, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);

        builder.setTitle(titleDialog)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void setActionBarTitle(String title) {
        mActionBar.setTitle(title);
    }

    public void setActionBarTitle() {
        this.setActionBarTitle(mCurrentFragment);
    }

    public void showActionBarBackButton(boolean isShown) {
        mActionBar.setDisplayHomeAsUpEnabled(isShown);
    }

    public void setActionBarTitle(Fragment fragment) {
        // With no controller serial yet, or on the connect page, the title is just the app name
        // and the bottom navigation is hidden. Only visibility changes here; the enabled state of
        // the items is left as it is.
        if (controllerSerial.equals("") || fragment.getClass() == ConnectFragment.class) {
            this.setActionBarTitle(getString(R.string.app_name));
            this.bottomNavigationView.setVisibility(View.INVISIBLE);
        } else {
            this.setActionBarTitle(getString(R.string.app_name) + ": " + controllerSerial);
            this.bottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // While not connected, back is swallowed, so the connect page cannot be left with the back
        // button.
        if (isConnectedToController) {
            showActionBarBackButton(false);
            //Check if current frag is single view frag, then navigate to groups frag
            if (mCurrentFragment.getClass() == SingleViewFragment.class) {
                switchFragment(new GroupsFragment(), false);
            } else{
                super.onBackPressed();
            }
        }
        // The super onBackPressed() method is not called unless the user is connected
    }

    private void startService() {
        // From API 26 a started background service must be a foreground service. FlexService then
        // has to call startForeground within the system's time limit, or it is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, FlexService.class));
        }
        else {
            SupportLog.log("Using startService() function to start FlexService instead of startForegroundService()...");
            startService(new Intent(this, FlexService.class));
        }
    } //startService()

    private void stopService() {
        stopService(new Intent(this, FlexService.class));
    }

    public FlexService getService() {
        return mService;
    }

    private boolean isFlexServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no cap on the list length. The match is by class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FlexService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests USB permission through the service only when a device is attached and the service
     * is both bound and running. Called from onServiceConnected and from onNewIntent on USB
     * attach.
     */
    private void tryRequestingFlexPermissions() {
        if (!isUSBDeviceAttached()) {
            SupportLog.log("Tried to request permissions, but no USB device is attached.");
            return;
        }
        if (mService == null || !isFlexServiceRunning()) {
            SupportLog.log("Tried to request permissions, but FlexService is not running.");
            return;
        }
        mService.requestFlexPermission();
    } //tryRequestingFlexPermissions()

    public void log(String message) {
        this.appData.log(message);
    }

    public void setIsEmailingDiagnostics(boolean isEmailing) { this.isEmailingDiagnostics = isEmailing; }

    public void setIsOpeningSettings(boolean isOpening) { this.isOpeningSettings = isOpening; }

    // Clear the files stored in the getFilesDir() directory
    public void clearFiles() {
        // listFiles returns null when the directory cannot be listed, so nothing is deleted then.
        // Only direct children are removed; File.delete() cannot remove a subdirectory that still
        // has contents.
        File[] files = this.getFilesDir().listFiles();
        if (files != null) {
            for(File f : files) {
                SupportLog.log("Clearing file: " + f.getName());
                f.delete();
            }
        }
    }

    /**
     * Updating the title reads mCurrentFragment, so it must not be null when this is called.
     */
    public void setControllerSerial(String serial) {
        this.controllerSerial = serial;
        this.appData.setControllerSerial(serial);
        this.setActionBarTitle();
    }

    /**
     * Nothing is shown before setupActivity has set the fragment manager. Pressing OK switches to a
     * new SystemFragment, or to a new ConnectFragment while no controller is connected and
     * granted, as any navigation does.
     */
    public void showErrorDialog(String title, String msg, boolean isCancelable) {
        if (mFragmentManager == null) {
            SupportLog.log("Failed to showErrorDialog() function: fragment manager is null.");
            return;
        }
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(msg)
                    .setCancelable(isCancelable)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismiss the popup and return to System page, or to the connect
                            // page while no controller is connected
                            switchFragment(isConnectedToController && isGranted ?
                                    new SystemFragment() : new ConnectFragment(), false);
                        }
                    });
            builder.create().show();

            SupportLog.log("Error Dialog displayed... title: " + title + ", message: " + msg);

        } catch (NullPointerException e) {
            SupportLog.log(e);
        }
    }

    /**
     * True only when the service is running and its get-events background task is running.
     * Otherwise the single view refresh is skipped.
     */
    private boolean isSafeRefresh() {
        if (loadingDialog == null || !isFlexServiceRunning() || !mService.isGetEventsBackgroundTaskRunning())
            return false;
        else
            return true;
    }
    //endregion

    //region Activation and Authentication

    private void issueCommunicator(final String issueNum) {
        // A success or failure result both end in a dialog. An untrusted or self-signed
        // certificate gets its own message in place of the exception text.
        CawAsyncTask issueTask = new CawAsyncTask(issueNum, appData, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                if (result.isSuccess()) {
                    showAlertDialog("Success!", "This device has now been authenticated.");
                    SupportLog.log("Successfully authenticated device with issue number: " + issueNum);
                }
                else {
                    String title = "Failed to issue communicator";
                    String msg = "The issue number (" + issueNum + ") was not found on the server.";
                    msg += "\n\nError message: " + result.getMessage();
                    showAlertDialog(title, msg);
                }
            }

            @Override
            public void onException(Exception ex) {
                String title = "Failed to issue communicator";
                String msg = "Error message: " + ex.getMessage();

                // Update the alert dialog if the error was caused by an untrusted cert
                if (ex instanceof UntrustedCertificateException) {
                    msg = "The server's certificate is either untrusted or self-signed. A valid SSL certificate is required.";
                }
                showAlertDialog(title, msg);
            }
        });
        issueTask.execute(TaskTypes.IssueCommunicator);
    } //issueCommunicator()

    //endregion

    //region Event Mapping

    private HashMap<Integer, EventMap> getEventMapping() {
        // Builds the event type to EventMap table from the asset file. Each event element needs a
        // numeric type child; one without a type is skipped, and a later duplicate type replaces
        // the earlier one. Any exception, such as a non-numeric type, ends the parse and returns
        // the entries read so far, possibly none.
        HashMap<Integer, EventMap> mapping = new HashMap<>();
        try (InputStream is = getAssets().open("events_mapping.xml")) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            // normalize merges adjacent text nodes, so getValue's first child holds the whole text
            // of an element.
            doc.getDocumentElement().normalize();

            NodeList eventList = doc.getElementsByTagName("event");

            for (int i = 0; i < eventList.getLength(); i++) {
                Node node = eventList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    EventMap eventMap = new EventMap(getValue("title", element), getValue("description", element));

                    String category = getValue("category", element);
                    if (category != null)
                        eventMap.setCategory(category);

                    String type = getValue("type", element);

                    if (type != null)
                        mapping.put(Integer.parseInt(type), eventMap);
                }
            }
        } catch (Exception e) {
            SupportLog.log("Failed to process Events mapping file!");
            SupportLog.log(e);
        }
        return mapping;
    }

    private String getValue(String tag, Element element) {
        // Takes the first matching descendant, at any depth. A missing tag gives null. An empty
        // element has no child, so item(0) is null and this throws, which ends the parse in
        // getEventMapping's catch.
        Node nValue = element.getElementsByTagName(tag).item(0);
        if (nValue != null) {
            return nValue.getChildNodes().item(0).getNodeValue();
        }
        return null;
    }

    public HashMap<Integer, EventMap> getEventMapHashMap() {
        return eventMapHashMap;
    }

    //endregion

    //region Service Related Functions and Permissions

    public boolean isUSBDeviceAttached() {
        // Any device known to UsbManager counts as attached. The device list itself is not
        // inspected.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> i = deviceList.values().iterator();

        if (i.hasNext())
            return true;
        else
            return false;
    } //isUSBDeviceAttached()

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null && intent.getAction() != null) {
            // A USB attach delivered to the already-running activity retries the permission
            // request through the service.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                tryRequestingFlexPermissions();
            }
        }
    } //onNewIntent()

    //endregion

    //region BroadcastReceiver Message Received Processing

    public BroadcastReceiver getNewMainActReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Locks on the receiver object, not on the activity. onReceive runs on the main
                // thread.
                synchronized (this) {
                    String action = intent.getAction();
                    // This is set for every action, including responses and errors. Only the
                    // detach branch clears it again.
                    isConnectedToController = true;

                    // This check sits outside the else-if chain below, so the permission action is
                    // also tested against that chain, where it matches nothing.
                    if (action.equals(Constants.MAIN_ACT_USB_PERMISSION)) {
                        isGranted = true;

                        // We only need to switch fragment if we're on the ConnectFragment
                        // and a USB device is actually attached.
                        if (mCurrentFragment != null && mCurrentFragment.getClass() == ConnectFragment.class && isUSBDeviceAttached()) {
                            // Restores the last known page, or SystemFragment if there is none.
                            switchFragment(true);
                        }
                    }

                    if (action.equals(Constants.MAIN_ACT_USB_ATTACHED)) {
                        if (isGranted) {
                            switchFragment(true);
                        }
                        else {
                            // Without permission the connect page is shown again. It is a new
                            // instance, so it passes the same-fragment check even when the connect
                            // page is already current.
                            switchFragment(new ConnectFragment(), true);
                        }
                    }
                    else if (action.equals(Constants.MAIN_ACT_USB_DETACHED)) {
                        isGranted = false;
                        isConnectedToController = false;
                        switchFragment(new ConnectFragment(), true);
                    }

                    else if (action.equals(Constants.MAIN_ACT_ACTION_RESPONSE)) {
                        // A response without an event payload is ignored.
                        if (!intent.hasExtra(Constants.TAG_EVENT)) return;
                        String inputStringJSON = intent.getStringExtra(Constants.TAG_EVENT);

                        // There are 2 types of entries: status updates and events
                        // 1. Events - Add to Local App DB
                        // 2. Status Update - Add to Local App DB and update existing status
                        if (isStatusUpdate(inputStringJSON)) {
                            addStatusToDb(inputStringJSON);
                        }
                        else {
                            Event event = parseEventObj(inputStringJSON);
                            // A null event means parsing failed and a dialog was already shown.
                            // Events of type 513 are not stored.
                            if (event != null && event.getType() != Constants.FLEX_ASSISTANT_APP_CONNECTED_EVENT_TYPE)
                                addEventToDb(event);
                        }
                    }
                    else if (action.equals(Constants.MAIN_ACT_ERROR_RESPONSE)) {
                        if (!intent.hasExtra(Constants.TAG_ERROR)) return;

                        // Show an error popup if one isn't already displayed
                        if (!isErrorDialogDisplayed) {
                            // The flag prevents stacking popups. The dialog is not cancelable, so
                            // only OK clears the flag.
                            isErrorDialogDisplayed = true;

                            String errMsg = intent.getStringExtra(Constants.TAG_ERROR);

                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Response Error")
                                    .setMessage(errMsg)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isErrorDialogDisplayed = false;
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                }
            }
        };
    } //getNewMainActReceiver

    /**
     * Only Data.Raw.type == 2 counts, e.g. {"Data":{"Raw":{"type":2}}} gives true. Malformed JSON
     * gives false, and the text is then handed to parseEventObj, which shows the parse error.
     */
    private boolean isStatusUpdate(String s) {
        try {
            JSONObject resultJSON = new JSONObject(s);
            int type = resultJSON.getJSONObject("Data").getJSONObject("Raw").getInt("type");
            if (type == Constants.STATUS_UPDATE_EVENT_TYPE)
                return true;
            else
                return false;
        } catch (JSONException e) {
            SupportLog.log(e);
            return false;
        }
    } //isStatusUpdate(String)

    private void addStatusToDb(String status) {
        new SystemAsyncTask(status, this, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                if (!result.isSuccess()) {
                    showErrorDialog("Error Occurred", result.getMessage(), true);
                    return;
                }
                if (mCurrentFragment == null)
                    return;
                refreshNewEvent(true);
            }
        }).execute(TaskTypes.AddSystemData);
    } //addStatusToDb(String)

    /**
     * Reads the event fields from Data.Raw. Without a "type" the event is still returned, holding
     * only its details. Any JSON error shows a dialog and returns null.
     */
    private Event parseEventObj(String eventStr) {
        Event event = new Event();

        try {
            JSONObject json = new JSONObject(eventStr);
            JSONObject data = json.getJSONObject("Data").getJSONObject("Raw");
            if (data.has("extended_data")) {
                event.setDetails(data.getJSONObject("extended_data").toString());
            }

            if (!data.has("type")) {
                SupportLog.log("Events JSON did not have a 'type' value: " + eventStr);
                return event;
            }

            int eventType = data.getInt("type");
            event.setType(eventType);

            // Events without a group are assigned the system inputs ID and treated as system events
            int groupId = Constants.ID_SYSTEM_INPUTS;
            if (data.has("group")) {
                groupId = data.getInt("group");
            }
            event.setGroupId(groupId);

            if (data.has("config_id")) {
                event.setConfigId(data.getString("config_id"));
            }
            if (data.has("person_id")) {
                event.setPersonId(data.getInt("person_id"));
            }
            if (data.has("cyberkey_serial")) {
                event.setCyberKeySerial(data.getString("cyberkey_serial"));
            }
            if (data.has("port_index")) {
                event.setPortIndex(data.getInt("port_index"));
            }
            if (json.has("Timestamp")) {
                // Timestamp is in seconds, e.g. 90 becomes 90000 ms.
                long milliSeconds = json.getLong("Timestamp") * 1000L;
                event.setDateTime(new Date(milliSeconds));
            }

            event.setIsSystemEvent(groupId == Constants.ID_SYSTEM_INPUTS);
            event.setIsSimulated(false);

            // Types missing from the mapping file keep no title or category.
            if (eventMapHashMap.containsKey(eventType)) {
                EventMap eventMap = eventMapHashMap.get(eventType);
                if (eventMap != null) {
                    event.setTitle(eventMap.getTitle());
                    event.setCategory(eventMap.getCategory());
                }
            }

            return event;
        } catch (JSONException e) {
            SupportLog.log(e);
            showErrorDialog("Error Occurred", "Failed to parse events.", true);
            return null;
        }
    } //parseEventObj(String)

    private void addEventToDb(final Event event) {
        new EventsAsyncTask(event, this, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                if (!result.isSuccess()) {
                    showErrorDialog("Error Occurred", result.getMessage(), true);
                    return;
                }

                // Types not listed below only refresh the page.
                switch (event.getType()) {
                    case Constants.DEBUG_LOGGING_EVENT_TYPE:
                        String eventDetails = event.getDetails();
                        // Extract the JSON object embedded in the details string
                        String detailsJson = eventDetails.substring(eventDetails.indexOf('{'), eventDetails.lastIndexOf('}')+1);
                        try {
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            // "enabled" tells whether it was on already; after either answer it is on.
                            if (detailsObj.has("enabled")) {
                                appData.setDebugLoggingMode(true);
                            }
                        } catch (JSONException e) {
                            SupportLog.log(e);
                        }
                        break;
                    case Constants.SOFTWARE_UPDATE_SUCCESS_EVENT_TYPE:
                        showSpecialEventBanner("Software update succeeded.", Banner.SUCCESS);
                        // The finishing events tell the service that no update is running. Type 5
                        // below sends true.
                        notifyFlexServiceOfSoftwareUpdate(false);
                        break;
                    case Constants.SOFTWARE_UPDATE_FAILED_EVENT_TYPE:
                        showSpecialEventBanner("Software update failed.", Banner.ERROR);
                        notifyFlexServiceOfSoftwareUpdate(false);
                        break;
                    case Constants.SYSTEM_STARTUP_EVENT_TYPE:
                        showSpecialEventBanner("System startup.", Banner.SUCCESS);
                        notifyFlexServiceOfSoftwareUpdate(false);
                        break;
                    case Constants.LOW_MEMORY_EVENT_TYPE:
                        showSpecialEventBanner("Low Memory.", Banner.WARNING);
                        break;
                    case Constants.MEMORY_RESTORED_EVENT_TYPE:
                        showSpecialEventBanner("Memory restored.", Banner.SUCCESS);
                        break;
                    case Constants.SOFTWARE_UPDATE_BEGIN_EVENT_TYPE:
                        showSpecialEventBanner("Software update started.", Banner.INFO);
                        notifyFlexServiceOfSoftwareUpdate(true);
                        break;
                    case Constants.CLOCK_STOPPED_EVENT_TYPE:
                        showSpecialEventBanner("Clock stopped.", Banner.WARNING);
                        break;
                    case Constants.CLOCK_CORRECTED_EVENT_TYPE:
                        showSpecialEventBanner("Clock corrected.", Banner.SUCCESS);
                        break;
                    case Constants.RESET_TO_FACTORY_SETTINGS_EVENT_TYPE:
                        showSpecialEventBanner("Reset to factory settings.", Banner.INFO);
                        break;
                    case Constants.CONFIGURATION_UPDATE_EVENT_TYPE:
                        showSpecialEventBanner("Configuration updated.", Banner.SUCCESS);
                        break;
                    case Constants.SYSTEM_ERROR_EVENT_TYPE:
                        showSpecialEventBanner("System error.", Banner.ERROR);
                        break;
                    case Constants.USB_FLASH_DRIVE_DETECTED_EVENT_TYPE:
                        showSpecialEventBanner("USB flash drive detected.", Banner.INFO);
                        break;
                    case Constants.USB_FLASH_DRIVE_REMOVED_EVENT_TYPE:
                        showSpecialEventBanner("USB flash drive removed.", Banner.INFO);
                        break;
                }

                // Refresh the current fragment if it shows the group where the event originated
                refreshNewEvent(event.getGroupId(), false);
            }
        }).execute(TaskTypes.AddEvent);
    } //addEventToDb(event)

    private void showSpecialEventBanner(String msg, int level) {
        // The banner is anchored to the swipe layout at the top, with a duration of 5000.
        Banner banner = Banner.make(swipeRefreshLayout, this, level, msg, Banner.TOP);
        banner.setDuration(5000);
        banner.show();
    }

    // Sends a broadcast to the FlexService indicating whether the controller is (or is not) currently
    // in the process of being updated.
    private void notifyFlexServiceOfSoftwareUpdate(boolean isUpdating) {
        // This is an app-wide broadcast. The extra is true when an update starts and false when it
        // ends or the system starts up.
        Intent i = new Intent(Constants.FLEX_SERVICE_ACTION_RESPONSE);
        i.putExtra(Constants.TAG_IS_SOFTWARE_UPDATING, isUpdating);
        sendBroadcast(i);
    } //notifyFlexServiceOfSoftwareUpdate()

    //endregion

    //region Opening the Notebook

    public NotebookParams getNotebookParams() {
        return nbParams;
    }

    /**
     * The params are rebuilt on every open, so the current token, cookie and admin session are
     * passed. getNotebookParams returns this newest copy afterwards.
     */
    public void openNotebook(String itemId) {
        Intent intent = new Intent(this, NotebookActivity.class);

        Bundle bundle = new Bundle();

        nbParams = new NotebookParams(appData.getCommunicatorSerial(), appData.getAccountName(),
                appData.getAuthToken(), appData.getServerURL(), appData.getCookie(), appData.getAdminSession());

        nbParams.setItemId(itemId);

        bundle.putParcelable("PARAMS", nbParams);
        intent.putExtras(bundle);
        startActivity(intent);
    } //openNotebook()

    @Override
    public void onAdminLoginDialogPositiveClick(AdminLoginDialog dialog) {
        // Both branches pass the same arguments; only the task type differs.
        if (dialog.isTwoFactor()) {
            getAdminTask(dialog.getUsername(), dialog.getPassword(), dialog.getTwoFactor()).execute(TaskTypes.TwoFactorLogin);
        } else {
            getAdminTask(dialog.getUsername(), dialog.getPassword(), dialog.getTwoFactor()).execute(TaskTypes.Login);
        }
    }

    /**
     * Builds a login, logout or two-factor task that reacts to its result message by substring.
     * "ERROR" is tested first, so it wins over any other marker in the same message.
     */
    private CawAsyncTask getAdminTask(String username, String password, String twoFactor) {
        CawAsyncTask adminTask = new CawAsyncTask(username, password, twoFactor, appData, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {

                String msg = result.getMessage();
                SupportLog.log(msg);

                if (msg.contains("ERROR")) {
                    showAlertDialog("Error", msg);
                } else if (msg.contains("successful_login")) {
                    // Start a timer to keep track of the admin session.
                    logoutTimer = new LogoutUserTimer();
                    // The original admin action is not retried; the user has to repeat it.
                    showAlertDialog("Success", "Please perform your action again.");
                } else if (msg.contains("Two-Factor")) {
                    // The text after the marker is the requirement, e.g. "Two-Factor:X" gives "X".
                    // A message with "Two-Factor" but no colon has no index 1 and throws.
                    String[] twoFactorArray = msg.split("Two-Factor:");
                    String requirement = twoFactorArray[1];
                    AdminLoginDialog loginDialog = new AdminLoginDialog(username, password, "", requirement, appData);
                    loginDialog.show(getSupportFragmentManager(), "AdminLoginDialogFragment");
                } else if (msg.contains("successful_logout")) {
                    // Reached through the logout that the timer sends, which clears the stored
                    // session.
                    appData.setAdminSession("");
                    showAlertDialog("Timeout", "Your session has expired and you have been logged out.");
                }
            }

            @Override
            public void onException(Exception ex) {
                String title = "Failed to connect";
                String msg = "Error message: " + ex.getMessage();

                // Update the alert dialog if the error was caused by an untrusted cert
                if (ex instanceof UntrustedCertificateException) {
                    msg = "The server's certificate is either untrusted or self-signed. A valid SSL certificate is required.";
                }
                showAlertDialog(title, msg);
            }
        });
        return adminTask;
    }

    @Override
    public void onAdminLoginDialogNegativeClick(AdminLoginDialog dialog) {
        dialog.dismiss();
    }

    /* Starts counting down when created after a successful admin login.
     * When MAX_TIME has passed, the admin session is logged out.
     */
    public class LogoutUserTimer {
        public CountDownTimer timer;
        /**
         * 30 × 60 × 1000 = 1800000 ms.
         */
        int MAX_TIME = 1800000; // 30 minutes.

        LogoutUserTimer() {
            // Ticks come every 1000 ms and are ignored. The countdown starts as soon as the object
            // is constructed.
            timer = new CountDownTimer(MAX_TIME, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Do nothing.
                }
                @Override
                public void onFinish() {
                    // Session expired
                    SupportLog.log("Timeout - Logging out of admin session...");
                    // Logout needs no credentials. Its result comes back through the same
                    // callback, whose "successful_logout" branch clears the session.
                    CawAsyncTask task = getAdminTask("", "", "");
                    task.execute(TaskTypes.Logout);
                }
            }.start();
        }
        public void cancel() {
            timer.cancel();
        }
        /**
         * Calling start() on a running CountDownTimer begins the full countdown again.
         */
        public void start() {
            timer.start();
        }
    }

    //endregion
}
