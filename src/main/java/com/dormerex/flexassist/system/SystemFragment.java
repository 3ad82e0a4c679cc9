/*
 * Shows a controller's status page and runs its maintenance actions: connection test, clock sync,
 * config upload, firmware update, debug logging and diagnostics. update() loads system data in a
 * background task; on success, setupViews fills the header tags, the RAM and disk charts and the
 * network, clock, config and support sections, and setupVisibility then shows or hides the
 * controller-dependent parts. Each action button follows one pattern: hide old results, place a
 * progress bar in the shared progressBar field, disable every button, stop event polling, and run
 * a service command or server task. On the UI thread it then restores the buttons and shows the
 * result with an OK button that restarts polling. Firmware updates chain several steps: a server
 * version check, a version comparison that sets per-component flags, a download of the flagged
 * files, and a background thread that uploads them to the controller one at a time in a fixed
 * order.
 */
package com.dormerex.flexassist.system;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.async.NotebookResult;
import com.dormerex.cyberlib.async.NotebookTaskResult;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;
import com.dormerex.cyberlib.notebook.NotebookUtil;
import com.dormerex.flexassist.FlexService;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.AdminLoginDialog;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.FlexFragment;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.settings.SettingsActivity;
import com.dormerex.flexassist.settings.tasks.CawAsyncTask;
import com.dormerex.flexassist.settings.tasks.results.ConfigDownloadResult;
import com.dormerex.flexassist.settings.tasks.results.FirmwareDownloadResult;
import com.dormerex.flexassist.system.tasks.SystemAsyncTask;
import com.dormerex.flexassist.system.tasks.results.GetSystemDataResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Relies on inherited helpers such as getService, setCurrentFragment, showErrorDialog,
 * showAlertDialog, runOnUiThread and the bottom-nav setters. Views are only touched on the UI
 * thread, so results from background callbacks are posted through runOnUiThread first.
 */
public class SystemFragment extends FlexFragment {

    /**
     * Host activity captured in onCreateView; when it is null the fragment shows an error and none
     * of the setup runs, so later code assumes it is set.
     */
    private Activity activity;
    /**
     * Replaced with a fresh AppData in update() and again on each notebook click. It supplies the
     * server URL, auth token, stored server firmware versions and debug-logging flag read
     * throughout the fragment.
     */
    private AppData appData;
    private RelativeLayout bodySection;
    private ImageButton buttonNotebook;
    private TagContainerLayout tagContainerDetails;
    private RelativeLayout headerSection;
    private TextView textViewSystemDetails;
    private PieChart systemChartRam;
    private PieChart systemChartDisk;
    private TextView textViewRamText;
    private TextView textViewDiskText;
    /**
     * A single progress bar slot shared by every action: each button handler overwrites it and
     * each result handler removes it. All buttons are disabled while an action runs, so normally
     * only one bar is live at a time.
     */
    private ProgressBar progressBar;
    private TextView textViewTitle;
    private TextView textViewTestConnectionResults;
    private RelativeLayout networkSection;
    private RelativeLayout clockSection;
    private RelativeLayout configSection;
    private RelativeLayout diagnosticsSection;
    private RelativeLayout memorySection;
    private RelativeLayout supportSection;
    private RelativeLayout testConnectionResults;
    private TextView textViewNetworkServerUrl;
    private TextView textViewControllerIpAddress;
    private TextView textViewAccount;
    private TextView textViewSyncClockResults;
    private RelativeLayout syncClockResults;
    private TextView textViewTimezone;
    private TextView textViewSystemTime;
    private TextView textViewAndroidTimePrefix;
    private TextView textViewAndroidTime;
    private TextView textViewFirmwareProgress;
    private TextView textViewAppServerUrl;
    private TextView textViewUpdateFirmwareResults;
    private TextView textViewUploadConfigResults;
    private TextView textViewFirmwareFiles;
    private RelativeLayout updateFirmwareSection;
    private RelativeLayout uploadConfigResults;
    private RelativeLayout updateFirmwareResults;
    private RelativeLayout diagnosticsResults;
    private RelativeLayout debugLoggingResults;
    private TextView textViewDebugLoggingResults;
    private TextView textViewDiagnosticsResult;
    private TextView textViewDiagnosticsProgress;
    /**
     * These done flags, and the failed flag that ends the polling, are written from transfer
     * callbacks on the UI thread and polled by the firmware upload thread.
     */
    private volatile boolean isCoreUploadDone;
    private volatile boolean isSysUploadDone;
    private volatile boolean isVpagentUploadDone;
    private volatile boolean isUploadFailed;
    /**
     * Set only by a successful GetSystemData result, before setupViews runs. Every setup method
     * and button handler reads it, so none of them may run before the first successful load.
     */
    private SystemData systemData;
    /**
     * Per-component flags that update() resets to false. checkForFirmwareUpdates sets them only
     * for components whose versions differ, and downloadFirmwareFiles passes them to the task to
     * choose which firmware files to fetch.
     */
    private boolean coreNeedsUpdate;
    private boolean sysNeedsUpdate;
    private boolean vpagentNeedsUpdate;
    /**
     * Server URL from AppData, with null turned into an empty string so the equals checks in
     * setupHeader, updateConfig and isValidServerUrl never see null.
     */
    private String androidServerUrl;
    /**
     * Firmware versions the server reported, as stored in AppData. They are read in update() and
     * reread after a successful firmware check, and they feed both the version comparison and the
     * upload file names.
     */
    private String serverCore;
    private String serverSys;
    private String serverVpagent;
    private Button testConnectionBtn;
    private Button syncClockBtn;
    private Button uploadConfigBtn;
    private Button updateFirmwareBtn;
    private Button debugLoggingBtn;
    private Button diagnosticsBtn;
    /**
     * Pie chart styling shared by both charts: hole and transparent circle radii, an animation
     * length in milliseconds, and the label text size and color.
     */
    private final float chartHoleRadius = 35f;
    private final float chartTransparentCircleRadius = 40f;
    private final int chartAnimationDuration = 2500;
    private final float chartTextSize = 11f;
    private final int chartTextColor = Color.WHITE;
    /**
     * Set from the notebook settings response; when true, opening the notebook first needs a
     * non-empty admin session.
     */
    private boolean isLoginRequiredForNotebook = false;
    private FlexService flexService;
    /**
     * Inflated layout returned by onCreateView. It is kept even when setup stops early, so the
     * fragment always has a view to return.
     */
    private View rootView;

    /**
     * Inflates the layout, shows the bottom navigation, then checks the activity and the service
     * before loading. On either failure it shows an error dialog and returns the inflated view
     * with no data in it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views are inflated and looked up before any check, so rootView exists for the early
        // returns below.
        findViews(inflater, container);
        setVisibleBottomNav(View.VISIBLE);
        activity = getActivity();

        // Without an activity, AppData and the async tasks cannot be created, so the page shows an
        // error dialog and returns the bare layout.
        if (activity == null) {
            showErrorDialog("Error Occurred", "Failed to load page.", true);
            return rootView;
        }

        // The service carries every controller command and file transfer used by the buttons;
        // without it nothing is loaded.
        flexService = getService();
        if (flexService == null) {
            showErrorDialog("Error Occurred", "Failed to connect to Flex II hub.", true);
            return rootView;
        }

        // Starts the asynchronous load; the views are filled only when its callback succeeds.
        update();

        return rootView;
    }

    /**
     * Reloads everything from scratch: it resets the firmware flags, rebuilds AppData, rereads the
     * server settings and fetches system data in the background. It runs on first display, and
     * again after a successful clock sync or debug-logging change once the user dismisses the
     * result.
     */
    @Override
    public void update() {
        setCurrentFragment();

        // Cleared before each load because checkForFirmwareUpdates only writes flags for
        // components that differ; without this, a flag from an earlier load could carry over.
        coreNeedsUpdate = false;
        sysNeedsUpdate = false;
        vpagentNeedsUpdate = false;

        appData = new AppData(activity);
        androidServerUrl = appData.getServer();
        if (androidServerUrl == null) {
            androidServerUrl = "";
        }
        serverCore = appData.getServerFirmwareCore();
        serverSys = appData.getServerFirmwareSys();
        serverVpagent = appData.getServerFirmwareVpagent();

        // The callback builds all sections only on success. A failure whose message equals
        // ERROR_SYSTEM_DATA_NOT_FOUND is ignored without a message, leaving the views as they
        // were; any other failure shows its message in an error dialog.
        new SystemAsyncTask(activity, new TaskCallback<GetSystemDataResult>() {
            @Override
            public void onComplete(GetSystemDataResult result) {
                if (result.isSuccess()) {
                    systemData = result.getData();
                    setControllerSerial(systemData.getSerial());
                    setupViews();
                    // Put fragment in offline mode if there's no serial or config is not applied
                    setupVisibility(systemData.isConfigApplied() && !systemData.getSerial().equals(""));
                } else {
                    // Returning here skips the error dialog entirely, so the page shows no data
                    // and no error for this case.
                    if (result.getMessage().equals(Constants.ERROR_SYSTEM_DATA_NOT_FOUND)) {
                        return;
                    }

                    showErrorDialog("Error Occurred", result.getMessage(), true);
                }
            }
        }).execute(TaskTypes.GetSystemData);
    }

    /**
     * Inflates the layout without attaching it to the container and caches every view used later.
     * The other methods assume these references are set, so this must run first, as onCreateView
     * does.
     */
    public void findViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_system,
                container, false);
        bodySection = rootView.findViewById(R.id.body_section);
        networkSection = rootView.findViewById(R.id.network_section);
        clockSection = rootView.findViewById(R.id.clock_section);
        configSection = rootView.findViewById(R.id.config_section);
        diagnosticsSection = rootView.findViewById(R.id.diagnostics_section);
        memorySection = rootView.findViewById(R.id.memory_section);
        supportSection = rootView.findViewById(R.id.support_section);

        textViewTitle = rootView.findViewById(R.id.text_title);
        buttonNotebook = rootView.findViewById(R.id.button_notebook);
        tagContainerDetails = rootView.findViewById(R.id.tag_container_details);
        headerSection = rootView.findViewById(R.id.header_section);

        textViewSystemDetails = rootView.findViewById(R.id.system_details_text);

        systemChartRam = rootView.findViewById(R.id.system_chart_ram);
        systemChartDisk = rootView.findViewById(R.id.system_chart_disk);
        textViewRamText = rootView.findViewById(R.id.system_chart_ram_text);
        textViewDiskText = rootView.findViewById(R.id.system_chart_disk_text);

        testConnectionResults = rootView.findViewById(R.id.test_connection_results);
        textViewTestConnectionResults = rootView.findViewById(R.id.test_connection_results_text);
        testConnectionBtn = rootView.findViewById(R.id.test_connection_btn);
        textViewNetworkServerUrl = rootView.findViewById(R.id.network_server_url);
        textViewControllerIpAddress = rootView.findViewById(R.id.network_controller_ip_address);
        textViewAccount = rootView.findViewById(R.id.account);

        syncClockResults = rootView.findViewById(R.id.sync_clock_results);
        textViewSyncClockResults = rootView.findViewById(R.id.sync_clock_results_text);
        syncClockBtn = rootView.findViewById(R.id.sync_clock_btn);
        textViewTimezone = rootView.findViewById(R.id.timezone);
        textViewSystemTime = rootView.findViewById(R.id.system_time);
        textViewAndroidTime = rootView.findViewById(R.id.android_time);
        textViewAndroidTimePrefix = rootView.findViewById(R.id.android_time_prefix);

        uploadConfigResults = rootView.findViewById(R.id.upload_config_results);
        textViewAppServerUrl = rootView.findViewById(R.id.app_server_url);
        textViewUploadConfigResults = rootView.findViewById(R.id.upload_config_results_text);
        uploadConfigBtn = rootView.findViewById(R.id.upload_config_btn);
        textViewFirmwareFiles = rootView.findViewById(R.id.config_firmware_files);
        updateFirmwareResults = rootView.findViewById(R.id.update_firmware_results);
        textViewUpdateFirmwareResults = rootView.findViewById(R.id.update_firmware_results_text);
        textViewFirmwareProgress = rootView.findViewById(R.id.firmware_progress);
        updateFirmwareBtn = rootView.findViewById(R.id.update_firmware_btn);
        updateFirmwareSection = rootView.findViewById(R.id.update_firmware_sub_section);

        debugLoggingResults = rootView.findViewById(R.id.debug_logging_results);
        textViewDebugLoggingResults = rootView.findViewById(R.id.debug_logging_results_text);
        debugLoggingBtn = rootView.findViewById(R.id.debug_logging_btn);
        diagnosticsResults = rootView.findViewById(R.id.diagnostics_results);
        textViewDiagnosticsResult = rootView.findViewById(R.id.diagnostics_results_text);
        textViewDiagnosticsProgress = rootView.findViewById(R.id.diagnostics_progress);
        diagnosticsBtn = rootView.findViewById(R.id.diagnostics_btn);
    }

    /**
     * Toggles every action button and the bottom navigation together. Handlers call it with false
     * before starting a command and with true in their result handlers, so a second action cannot
     * start during a transfer.
     */
    public void setEnabledForAllButtons(boolean isEnabled) {
        testConnectionBtn.setEnabled(isEnabled);
        syncClockBtn.setEnabled(isEnabled);
        uploadConfigBtn.setEnabled(isEnabled);
        updateFirmwareBtn.setEnabled(isEnabled);
        debugLoggingBtn.setEnabled(isEnabled);
        diagnosticsBtn.setEnabled(isEnabled);
        setEnabledBottomNav(isEnabled);
    }

    /**
     * Online means a config is applied and the serial is non-empty. Online starts event polling
     * and shows the controller-dependent sections; offline stops polling, hides them and makes the
     * bottom navigation invisible. The config and diagnostics sections are not toggled here, so
     * they stay visible in both modes.
     */
    private void setupVisibility(boolean isOnline) {
        if (isOnline){
            if (flexService != null) {
                flexService.startGetEventsBackgroundTask();
            }
            networkSection.setVisibility(View.VISIBLE);
            clockSection.setVisibility(View.VISIBLE);
            memorySection.setVisibility(View.VISIBLE);
            supportSection.setVisibility(View.VISIBLE);
            updateFirmwareSection.setVisibility(View.VISIBLE);
            setVisibleBottomNav(View.VISIBLE);
        } else {
            if (flexService != null) {
                flexService.stopGetEventsBackgroundTask();
            }
            // Hide controller-dependent sections while offline
            networkSection.setVisibility(View.GONE);
            clockSection.setVisibility(View.GONE);
            memorySection.setVisibility(View.GONE);
            supportSection.setVisibility(View.GONE);
            updateFirmwareSection.setVisibility(View.GONE);
            setVisibleBottomNav(View.INVISIBLE);
        }
    }

    /**
     * Fills the sections in a fixed order. setupConfig also runs the firmware comparison, so
     * systemData and the server version fields must already be set when this is called.
     */
    public void setupViews() {
        setupHeader();
        setupDetails();
        setupNetwork();
        setupClock();
        setupConfig();
        setupSupport();
    }

    /**
     * Fills the title, the notebook button and the status tags, then sizes the header to fit the
     * number of tags.
     */
    public void setupHeader() {
        textViewTitle.setText(systemData.getTitle());

        // Set up notebook
        buttonNotebook.setVisibility(View.GONE);

        // The notebook is offered only when a server is configured and a valid token exists;
        // otherwise the button stays hidden and no settings request is made.
        final boolean isNotebookEnabled =
                        !androidServerUrl.equals("") &&
                        appData.hasValidAuthToken();
        SupportLog.log("isNotebookEnabled: " + isNotebookEnabled);

        if (isNotebookEnabled) {
            // The button becomes visible only if the server allows the notebook. An exception is
            // only logged, which leaves the button hidden.
            NotebookUtil.getNotebookSettings(getNotebookParams(), new IASyncTaskCallback<NotebookTaskResult>() {
                @Override
                public void onComplete(NotebookTaskResult notebookTaskResult) {

                    NotebookResult result = notebookTaskResult.getResult();
                    SupportLog.log("allowNotebook: " + result.allowNotebook());
                    SupportLog.log("isLoginRequired: " + result.isLoginRequired());

                    isLoginRequiredForNotebook = result.isLoginRequired();
                    if(result.allowNotebook()) {
                        buttonNotebook.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onException(Exception e) {
                    SupportLog.log(e);
                }

                @Override
                public void onCancelled() {}

                @Override
                public void progressUpdate(int maxProgress, int completedProgress) {}
                @Override
                public void progressUpdate(String... statusUpdate) {}
            });
        }

        // The listener is attached even while the button is hidden. A click asks for admin login
        // only if the server said login is required and the stored admin session is an empty
        // string; otherwise it opens the notebook for the controller serial.
        buttonNotebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh AppData is built on each click before the admin session is read.
                appData = new AppData(activity);
                if (isLoginRequiredForNotebook && appData.getAdminSession().equals("")) {
                    promptForAdminLogin();
                } else {
                    openNotebook(systemData.getSerial());
                }
            }
        });

        // Three parallel lists hold tag text, toast detail text and colors. Each branch below adds
        // to all three at once, so a tag's position in the container matches its entry in the
        // detail list used by the click listener.
        ArrayList<String> tagTextList = new ArrayList<>();
        ArrayList<String> tagDetailsList = new ArrayList<>();
        List<int[]> tagColorsList = new ArrayList<>();

        // A four-value color set built at runtime from the theme's secondary color, used for the
        // strict encryption, tamper and beep-key tags.
        int[] secondaryTagColors = new int[] {
            getContext().getResources().getColor(R.color.secondaryColor),
            Color.LTGRAY,
            Color.WHITE,
            Color.WHITE,
        };

        // Without an applied config only the factory-settings tag appears. Example: a demo system
        // with no troubled or errored modules and debug logging on gets the demo, functional and
        // debug tags, in that order.
        if (systemData.isConfigApplied()) {
            if (systemData.isDemo()) {
                tagTextList.add(getString(R.string.tag_demo));
                tagDetailsList.add(getString(R.string.tag_details_demo));
                tagColorsList.add(Constants.neutral);
            }

            if (!systemData.moduleTroubledExists() && !systemData.moduleErrorExists()) {
                tagTextList.add(getString(R.string.tag_system_functional));
                tagDetailsList.add(getString(R.string.tag_details_system_functional));
                tagColorsList.add(Constants.success);
            }

            if (appData.getDebugLoggingMode()) {
                tagTextList.add(getString(R.string.tag_debug_log));
                tagDetailsList.add(getString(R.string.tag_details_debug_log));
                tagColorsList.add(Constants.alert);
            }

            if (systemData.isStrictEncMode()) {
                tagTextList.add(getString(R.string.tag_strict_enc_mode));
                tagDetailsList.add(getString(R.string.tag_details_strict_enc_mode));
                tagColorsList.add(secondaryTagColors);
            }

            if (systemData.isHolidayActive()) {
                tagTextList.add(getString(R.string.tag_holiday));
                tagDetailsList.add(getString(R.string.tag_details_holiday));
                tagColorsList.add(Constants.alert);
            }

            if (systemData.isTamperActive()) {
                tagTextList.add(getString(R.string.tag_tamper));
                tagDetailsList.add(getString(R.string.tag_details_tamper));
                tagColorsList.add(secondaryTagColors);
            }

            // The beep-key count is placed into the tag text; a count of zero or less adds no tag.
            if (systemData.getBeepKeysLeft() > 0) {
                tagTextList.add(getString(R.string.tag_beep_keys,
                                                    systemData.getBeepKeysLeft()));
                tagDetailsList.add(getString(R.string.tag_details_beep_keys));
                tagColorsList.add(secondaryTagColors);
            }
        } else {
            tagTextList.add(getString(R.string.tag_factory_settings));
            tagDetailsList.add(getString(R.string.tag_details_factory_settings));
            tagColorsList.add(Constants.neutral);
        }

        tagContainerDetails.setTags(tagTextList, tagColorsList);

        // The bounds check guards the index into the detail list; a position outside it is logged
        // and ignored instead of throwing.
        tagContainerDetails.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                if (tagDetailsList.size() - 1 < position || position < 0) {
                    SupportLog.log("Something went wrong with displaying additional tag details " +
                            "at position "+ position);
                    return;
                }

                Toast.makeText(getContext(),
                        tagDetailsList.get(position),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTagLongClick(int position, String text) { }
            @Override
            public void onSelectedTagDrag(int position, String text) { }
            @Override
            public void onTagCrossClick(int position) { }
        });

        // Fewer than four tags use the normal header height, and four or more use the taller one.
        // Example: demo, functional and debug make three, so the height is normal; adding holiday
        // makes four, so it is extra.
        ViewGroup.LayoutParams params = headerSection.getLayoutParams();
        if (tagTextList.size() < 4) {
            params.height = getResources().getDimensionPixelSize(R.dimen.system_header_height_normal);
        } else {
            params.height = getResources().getDimensionPixelSize(R.dimen.system_header_height_extra);
        }
        headerSection.setLayoutParams(params);
    }

    /**
     * Clears the details text, styles both pie charts and then fills them from systemData. The RAM
     * chart animates for 1875 ms and the disk chart for chartAnimationDuration.
     */
    public void setupDetails() {
        textViewSystemDetails.setText("");

        // Setup RAM chart
        systemChartRam.setHoleRadius(chartHoleRadius);
        systemChartRam.setTransparentCircleRadius(chartTransparentCircleRadius);
        systemChartRam.setCenterText("RAM");

        systemChartRam.getDescription().setEnabled(false);
        systemChartRam.animateY(1875, Easing.EaseInOutQuad);

        Legend legendRam = systemChartRam.getLegend();
        legendRam.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        // Setup disk chart
        systemChartDisk.setHoleRadius(chartHoleRadius);
        systemChartDisk.setTransparentCircleRadius(chartTransparentCircleRadius);
        systemChartDisk.setCenterText("Disk");

        systemChartDisk.getDescription().setEnabled(false);
        systemChartDisk.animateY(chartAnimationDuration, Easing.EaseInOutQuad);

        Legend legendDisk = systemChartDisk.getLegend();
        legendDisk.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        setupChartRam();
        setupChartDisk();
    }

    /**
     * Builds a two-slice pie of free and in-use RAM. If the map is null or lacks either key, it
     * logs and returns, leaving the chart without data. Slices show percentages, so free 512 and
     * in use 1536 display as 25% and 75%.
     */
    public void setupChartRam() {
        List<PieEntry> chartEntries = new ArrayList<>();
        // These are color resource ids resolved by setColors with the context. The colors follow
        // entry order, so the free slice is gray and the in-use slice uses the secondary color.
        final int[] COLORS = { R.color.gray, R.color.secondaryColor };

        Map<String, Float> chartKeyValues = systemData.getRam();

        if (chartKeyValues == null ||
                !chartKeyValues.containsKey(Constants.RAM_FREE) ||
                !chartKeyValues.containsKey(Constants.RAM_IN_USE) ) {
            SupportLog.log("Failed to create RAM chart because keys are missing...");
            return;
        }

        chartEntries.add(new PieEntry(chartKeyValues.get(Constants.RAM_FREE),
                                        Constants.RAM_FREE));
        chartEntries.add(new PieEntry(chartKeyValues.get(Constants.RAM_IN_USE),
                                        Constants.RAM_IN_USE));

        // The caption uses the raw map values, in use first and then free, not the percentages
        // shown on the slices.
        textViewRamText.setText(getString(R.string.memory_details_text,
                                            chartKeyValues.get(Constants.RAM_IN_USE),
                                            chartKeyValues.get(Constants.RAM_FREE)));

        PieDataSet ramDataSet = new PieDataSet(chartEntries, "");
        ramDataSet.setColors(COLORS, getContext());

        PieData chartData = new PieData(ramDataSet);
        chartData.setValueTextSize(chartTextSize);
        chartData.setValueTextColor(chartTextColor);

        systemChartRam.setData(chartData);
        systemChartRam.setUsePercentValues(true);
        systemChartRam.setEntryLabelTextSize(chartTextSize);
        systemChartRam.setEntryLabelColor(chartTextColor);

        systemChartRam.invalidate();
    }

    /**
     * Works like the RAM chart, for the disk map and its free and used keys, with the same early
     * return when a key is missing.
     */
    public void setupChartDisk() {
        List<PieEntry> chartEntries = new ArrayList<>();
        final int[] COLORS = { R.color.gray, R.color.secondaryColor  };

        Map<String, Float> chartKeyValues = systemData.getDisk();

        if (chartKeyValues == null ||
                !chartKeyValues.containsKey(Constants.DISK_FREE) ||
                !chartKeyValues.containsKey(Constants.DISK_USED)) {
            SupportLog.log("Failed to create Disk chart because keys are missing...");
            return;
        }

        chartEntries.add(new PieEntry(chartKeyValues.get(Constants.DISK_FREE),
                                        Constants.DISK_FREE));
        chartEntries.add(new PieEntry(chartKeyValues.get(Constants.DISK_USED),
                                        Constants.DISK_USED));

        textViewDiskText.setText(getString(R.string.disk_details_text,
                                            chartKeyValues.get(Constants.DISK_USED),
                                            chartKeyValues.get(Constants.DISK_FREE)));

        PieDataSet diskDataSet = new PieDataSet(chartEntries, "");
        diskDataSet.setColors(COLORS, getContext());

        PieData chartData = new PieData(diskDataSet);
        chartData.setValueTextSize(chartTextSize);
        chartData.setValueTextColor(chartTextColor);

        systemChartDisk.setData(chartData);
        systemChartDisk.setUsePercentValues(true);
        systemChartDisk.setEntryLabelTextSize(chartTextSize);
        systemChartDisk.setEntryLabelColor(chartTextColor);

        systemChartDisk.invalidate();
    }

    /**
     * Shows the controller's network details and wires the test-connection button. A result and an
     * error both show their message in the same panel; only errors are logged.
     */
    public void setupNetwork() {
        textViewNetworkServerUrl.setText(systemData.getNetworkServerUrl());

        textViewControllerIpAddress.setText(systemData.getControllerIpAddress());

        // Example: account name "Main" with account 42 displays as "Main (ID: 42)".
        String account = systemData.getAccountName() + " (ID: " + systemData.getAccount() + ")";

        textViewAccount.setText(account);

        testConnectionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each action starts the same way: hide old results, put a progress bar by the
                // button, disable all buttons and stop event polling while the command runs.
                testConnectionResults.setVisibility(View.GONE);
                progressBar = FlexAssistUtilities.createProgressBar(R.id.test_connection_btn,
                        networkSection, getContext());
                setEnabledForAllButtons(false);
                flexService.stopGetEventsBackgroundTask();

                flexService.testConnection(new FlexService.CommandListener() {
                    @Override
                    public void onResult(String msg) {
                        setResult(msg);
                    }

                    @Override
                    public void onError(String msg) {
                        SupportLog.log("TestConnection command failed: " + msg);
                        setResult(msg);
                    }

                    private void setResult(String msg) {
                        // The result is posted to the UI thread before any view is changed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FlexAssistUtilities.removeProgressBar(progressBar);
                                setEnabledForAllButtons(true);
                                testConnectionResults.setVisibility(View.VISIBLE);
                                textViewTestConnectionResults.setText(msg);

                                final Button button =
                                        FlexAssistUtilities.createOkButton(
                                        R.id.test_connection_results_text,
                                        testConnectionResults,
                                        getContext());
                                // Event polling resumes only when the user dismisses the result
                                // with OK, not when the command finishes.
                                button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        testConnectionResults.setVisibility(View.GONE);
                                        flexService.startGetEventsBackgroundTask();
                                        FlexAssistUtilities.removeOkButton(button);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the timezone and the controller time, compares the controller clock with the device
     * clock, and wires the sync-clock button. A parse or format failure is logged, and the
     * system-time view then shows an error text containing the raw string, while the device-time
     * views keep their previous state.
     */
    public void setupClock() {
        try {
            // No timezone is set on either format here, so the controller string is parsed in the
            // device's default zone and outputFormat first prints it back in that same zone. The
            // printed wall-clock time therefore matches the controller string and is labeled UTC.
            SimpleDateFormat inputFormat =
                    new SimpleDateFormat(getString(R.string.simple_date_format_system));

            textViewTimezone.setText(systemData.getTimezone());
            Date systemDate = inputFormat.parse(systemData.getSystemTime());
            SimpleDateFormat outputFormat = new SimpleDateFormat(
                    getString(R.string.simple_date_format_normal));
            textViewSystemTime.setText(outputFormat.format(systemDate) + " (UTC)");

            // From here on outputFormat prints in UTC, so the device time in the offset text
            // appears in UTC.
            outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date androidDate = new Date();

            // Seconds between UTC and the device zone, as a magnitude; for UTC+2 this is 7200.
            long androidTimezoneOffset = Math.abs(
                    TimeZone.getDefault().getOffset(androidDate.getTime())) / 1000;

            // The controller time was parsed in the device zone, so the raw gap is off by the zone
            // offset, which is subtracted here. Example in UTC+2: 12:00:00 parses to 10:00:00 UTC,
            // the device is at 12:00:15 UTC, and 7215 minus 7200 gives 15. In UTC-5 the gap is
            // -17985, and abs 17985 minus 18000 is -15, which also gives 15.
            long epochDifference = Math.abs(Math.abs(
                    (androidDate.getTime() - systemDate.getTime()) / 1000)
                    - androidTimezoneOffset);

            // A difference of 30 seconds or less counts as matching and hides the prefix. A larger
            // difference shows the device time and the difference in seconds.
            if (epochDifference <= 30) {
                textViewAndroidTimePrefix.setVisibility(View.GONE);
                textViewAndroidTime.setVisibility(View.VISIBLE);
                textViewAndroidTime.setText(
                        FlexAssistUtilities.createDetailsText("",
                            getString(R.string.matching_clocks_text), "Blue"));
            } else {
                textViewAndroidTimePrefix.setVisibility(View.VISIBLE);
                textViewAndroidTime.setVisibility(View.VISIBLE);
                textViewAndroidTime.setText(
                        FlexAssistUtilities.createDetailsText("",
                                getString(R.string.offset_text,
                                        outputFormat.format(androidDate),
                                        epochDifference), "Normal"));
            }
        }
        catch (Exception e) {
            SupportLog.log(e);
            textViewSystemTime.setText(getString(R.string.parse_time_error,
                    systemData.getSystemTime()));
        }

        // Set up syncClock
        syncClockBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                syncClockResults.setVisibility(View.GONE);
                progressBar = FlexAssistUtilities.createProgressBar(R.id.sync_clock_btn,
                        clockSection, getContext());
                setEnabledForAllButtons(false);
                flexService.stopGetEventsBackgroundTask();

                flexService.syncClock(new FlexService.CommandListener() {
                    @Override
                    public void onResult(String msg) {
                        setResult(msg, true);
                    }

                    @Override
                    public void onError(String msg) {
                        SupportLog.log("SyncClock command failed: " + msg);
                        setResult(msg, false);
                    }

                    private void setResult(String msg, final boolean successful) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        FlexAssistUtilities.removeProgressBar(progressBar);
                        setEnabledForAllButtons(true);
                        syncClockResults.setVisibility(View.VISIBLE);
                        textViewSyncClockResults.setText(msg);

                        final Button button =
                                FlexAssistUtilities.createOkButton(
                                        R.id.sync_clock_results_text,
                                        syncClockResults,
                                        getContext());
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                syncClockResults.setVisibility(View.GONE);
                                flexService.startGetEventsBackgroundTask();
                                FlexAssistUtilities.removeOkButton(button);

                                // Only a successful sync reloads the page on OK, so the new
                                // controller time is shown; after an error OK just closes the
                                // panel.
                                if (successful) {
                                    update();
                                }
                            }
                        });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Entry point for the upload button; it calls without force, so the confirmation check can
     * still apply.
     */
    public void updateConfig(View uploadConfigBtnView) {
        updateConfig(uploadConfigBtnView,false);
    }

    /**
     * Runs three guards in order before downloading. An empty server URL shows a message with a Go
     * button; a URL different from the controller's, when a config is applied and the call is not
     * forced, asks for confirmation; a missing token opens the issue-number prompt. Only when all
     * pass is the config fetched from the server and sent to the controller.
     */
    public void updateConfig(View uploadConfigBtnView, final boolean forceUpdate) {
        // Clear updateFirmwareResults progress/results in case they are left open
        updateFirmwareResults.setVisibility(View.GONE);
        textViewFirmwareProgress.setText("");

        if (androidServerUrl.equals("")) {
            uploadConfigResults.setVisibility(View.VISIBLE);
            textViewUploadConfigResults.setText(R.string.invalid_server_url_text_1);
            // The Go button opens SettingsActivity, where a server URL can be entered.
            FlexAssistUtilities.createOkButton(R.id.upload_config_results_text, uploadConfigResults,
                    getContext(), "Go").setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                }
            });
            return;
        } else if (!androidServerUrl.equals(systemData.getNetworkServerUrl()) &&
                systemData.isConfigApplied() && !forceUpdate) {
            // Ask user if they are sure they want to update configuration
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            View promptView = inflater.inflate(R.layout.dialog_update_config_anyway, null);
            // The dialog cannot be cancelled, so the user must choose. OK reruns this method
            // forced, which still checks the URL and the token but skips this confirmation; Cancel
            // leaves everything unchanged.
            AlertDialog configAlertDialog = new AlertDialog.Builder(
                    activity, R.style.Dialog).setView(promptView).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Re-call method with forceUpdate enabled
                            updateConfig(uploadConfigBtnView, true);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) { }
                    }).create();

            configAlertDialog.show();
            return;
        } else if (!appData.hasValidAuthToken()) {
            showIssueNumberPrompt();
            return;
        }

        // INVISIBLE rather than GONE keeps the panel's layout space while the progress bar is
        // shown.
        uploadConfigResults.setVisibility(View.INVISIBLE);
        progressBar = FlexAssistUtilities.createProgressBar(R.id.upload_config_btn,
                configSection, getContext());
        setEnabledForAllButtons(false);
        flexService.stopGetEventsBackgroundTask();

        // Progress callbacks from this task track the server download; the controller upload later
        // drives the same progress bar.
        new CawAsyncTask(appData, new TaskCallback<ConfigDownloadResult>() {
            @Override
            public void progressUpdate(int finished, int total) {
                super.progressUpdate(finished, total);
                FlexAssistUtilities.updateProgressBar(progressBar, finished, total);
            }

            @Override
            public void onComplete(ConfigDownloadResult result) {
                if (result.isSuccess()) {
                    // A missing or empty payload counts as a failure even when the task reported
                    // success.
                    byte[] configData = result.getData();
                    if (configData == null || configData.length == 0) {
                        sendResults("Failed to retrieve file data: " +
                                result.getMessage(), false);
                        return;
                    }

                    // The controller receives the file under the stored controller serial with a
                    // .toml extension, for example 1234.toml.
                    String fileName = appData.getControllerSerial() + ".toml";

                    // On success a fixed message asks the user to wait for a configuration event;
                    // the listener's own result text is not shown.
                    flexService.fileTransferUpload(new FlexService.FileTransferListener() {
                        @Override
                        public void onResult(String msg, byte[] bytes, String fileName) {
                            sendResults("Your configuration file has been uploaded to the " +
                                    "controller and is being" + " processed.\n\nPlease wait " +
                                    "for an event message indicating a " +
                                    "configuration update.", true);
                        }

                        @Override
                        public void onProgress(String fileName, final int bytesSent, final int bytesTotal) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FlexAssistUtilities.updateProgressBar(progressBar,
                                            bytesSent, bytesTotal);
                                }
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            SupportLog.log("UploadConfigFile command failed: " + msg);
                            sendResults(msg, false);
                        }
                    }, configData, fileName);

                } else if (result.getCode() == 403 &&
                        result.getMessage().contains("wrong authentication token")) {
                    // A 403 whose message contains "wrong authentication token" clears the stored
                    // token, so the next attempt goes through the issue-number prompt.
                    sendResults("Invalid authentication token found and cleared. Please apply a " +
                            "new issue number.", false);
                    appData.setAuthToken("");
                } else {
                    sendResults(result.getMessage(), false);
                }
            }

            @Override
            public void onException(Exception e) {
                // Certificate failures get a fixed message; any other exception shows its own.
                if (e instanceof UntrustedCertificateException) {
                    setUploadConfigResults("Untrusted Certificate Exception", false);
                } else {
                    setUploadConfigResults("Failed to download config file: " + e.getMessage(), false);
                }
            }

            // Posts the final text to the UI thread through setUploadConfigResults.
            private void sendResults(final String result, final boolean isSuccess) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUploadConfigResults(result, isSuccess);
                    }
                });
            }
        }).execute(TaskTypes.ConfigDownload);

    }

    /**
     * Shared end of a config upload: it removes the progress bar, re-enables the buttons, shows
     * the text and adds an OK button that closes the panel and restarts event polling. It changes
     * views directly, so callers must already be on the UI thread.
     */
    private void setUploadConfigResults(String result, boolean isSuccess) {
        FlexAssistUtilities.removeProgressBar(progressBar);
        setEnabledForAllButtons(true);
        uploadConfigResults.setVisibility(View.VISIBLE);
        textViewUploadConfigResults.setText(result);
        final Button button =
                FlexAssistUtilities.createOkButton(
                        R.id.upload_config_results_text,
                        uploadConfigResults,
                        getContext());
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadConfigResults.setVisibility(View.GONE);
                FlexAssistUtilities.removeOkButton(button);
                flexService.startGetEventsBackgroundTask();
            }
        });
    }

    /**
     * Shows the app's server URL, wires the upload-config button, computes the firmware
     * differences and wires the firmware button. The firmware handler is an anonymous class whose
     * helper methods share the fragment's firmware fields and flags.
     */
    public void setupConfig() {
        textViewAppServerUrl.setText(androidServerUrl);

        uploadConfigBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateConfig(v);
            }
        });

        checkForFirmwareUpdates();

        updateFirmwareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadConfigResults.setVisibility(View.GONE);
                // Unlike the config upload, a server URL that differs from the controller's stops
                // the firmware update here. isValidServerUrl writes the reason into the results
                // text, and there is no force option.
                if (!isValidServerUrl(textViewUpdateFirmwareResults)){
                    updateFirmwareResults.setVisibility(View.VISIBLE);
                    FlexAssistUtilities.createOkButton(
                            R.id.update_firmware_results_text,
                            updateFirmwareResults,
                            getContext(),
                            "Go").setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    startActivity(new Intent(getActivity(),
                                            SettingsActivity.class));
                                }
                            });
                    return;
                }
                else if (!appData.hasValidAuthToken()) {
                    showIssueNumberPrompt();
                    return;
                }

                // The chain runs CheckFirmware, recomputes the differences, runs FirmwareDownload
                // and uploads each file. Every end point returns through setUpdateFirmwareResults,
                // which re-enables the buttons.
                updateFirmwareResults.setVisibility(View.INVISIBLE);
                progressBar = FlexAssistUtilities.createProgressBar(R.id.update_firmware_btn,
                        updateFirmwareSection, getContext());
                setEnabledForAllButtons(false);
                flexService.stopGetEventsBackgroundTask();
                textViewFirmwareProgress.setText("Contacting server...");

                checkAndDownloadFirmware();
            }

            // Asks the server for the current firmware versions. On success the three server
            // version fields are reread from AppData before the comparison reruns; on failure or
            // exception the message ends the flow.
            private void checkAndDownloadFirmware() {
                // Check for new firmware version
                new CawAsyncTask(appData, new TaskCallback<TaskResult>() {
                    @Override
                    public void onComplete(TaskResult result) {
                        if (result.isSuccess()) {
                            SupportLog.log("Updated firmware from server: " +
                                    result.getMessage());
                            // Refresh server versions
                            serverCore = appData.getServerFirmwareCore();
                            serverSys = appData.getServerFirmwareSys();
                            serverVpagent = appData.getServerFirmwareVpagent();

                            // Refresh file info displayed
                            checkForFirmwareUpdates();

                            // The download starts only after checkForFirmwareUpdates has run
                            // again, so it receives flags that reflect the refreshed server
                            // versions. If the check fails, its message is shown as the result.
                            downloadFirmwareFiles();
                        } else {
                            SupportLog.log("Failed to check firmware: " +
                                    result.getMessage());
                            setUpdateFirmwareResults(result.getMessage());
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        SupportLog.log(e);
                        setUpdateFirmwareResults("Failed to check firmware: " + e.getMessage());
                    }
                }).execute(TaskTypes.CheckFirmware);
            }

            // Posts to the UI thread, so both the upload thread and the task callbacks can call
            // it. It clears the progress label, shows the text and adds an OK button that closes
            // the panel and restarts event polling.
            protected void setUpdateFirmwareResults(String result){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FlexAssistUtilities.removeProgressBar(progressBar);
                        setEnabledForAllButtons(true);
                        updateFirmwareResults.setVisibility(View.VISIBLE);
                        textViewFirmwareProgress.setText("");
                        textViewUpdateFirmwareResults.setText(result);
                        final Button button =
                                FlexAssistUtilities.createOkButton(
                                        R.id.update_firmware_results_text,
                                        updateFirmwareResults,
                                        getContext());
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                updateFirmwareResults.setVisibility(View.GONE);
                                flexService.startGetEventsBackgroundTask();
                                FlexAssistUtilities.removeOkButton(button);
                            }
                        });
                    }
                });
            }

            // Downloads only the components flagged as needing an update, passing systemData and
            // the three flags to the task. The first string of each status update replaces the
            // progress label.
            private void downloadFirmwareFiles() {
                new CawAsyncTask(appData,
                        new TaskCallback<FirmwareDownloadResult>() {
                            @Override
                            public void progressUpdate(String... statusUpdate) {
                                super.progressUpdate(statusUpdate);
                                textViewFirmwareProgress.setText(statusUpdate[0]);
                            }

                            @Override
                            public void onComplete(FirmwareDownloadResult result) {
                                if (result.isSuccess()) {
                                    textViewFirmwareProgress.setText("Uploading firmware to controller...");

                                    // A component with no downloaded bytes is marked done up
                                    // front, so the loop never uploads it. Example: with only sys
                                    // flagged, core and vpagent start as done and the loop starts
                                    // just the sys upload.
                                    isCoreUploadDone = result.getCoreFirmware() == null;
                                    isSysUploadDone = result.getSysFirmware() == null;
                                    isVpagentUploadDone = result.getVpagentFirmware() == null;
                                    isUploadFailed = false;
                                    // The polling loop sleeps on its own thread and not on the UI
                                    // thread, because the done flags are set by UI-thread
                                    // callbacks.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isBeginCoreDone = false;
                                            boolean isBeginSysDone = false;
                                            boolean isBeginVpagentDone = false;
                                            // The loop runs on its own thread and starts each
                                            // upload in turn: core, then sys, then vpagent. Each
                                            // one begins only once the previous done flag is set.
                                            // The isBegin flags stop a component from being
                                            // started twice while its transfer is still running.
                                            // A failed transfer ends the loop.
                                            while (!isUploadFailed && (!isCoreUploadDone ||
                                                    !isSysUploadDone || !isVpagentUploadDone)) {
                                                if (!isCoreUploadDone && !isBeginCoreDone) {
                                                    runOnUiThread(() -> textViewFirmwareProgress.setText("Uploading g2-flexII-core to controller..."));
                                                    // The name joins the component prefix, an
                                                    // underscore, the server version from the last check
                                                    // and the fixed suffix.
                                                    String fileName = "g2-flexII-core_" + serverCore + "_tgz.tgz.enc";

                                                    beginUpload(fileName, result.getCoreFirmware());
                                                    isBeginCoreDone = true;
                                                } else if (isCoreUploadDone &&
                                                        !isSysUploadDone && !isBeginSysDone) {
                                                    runOnUiThread(() -> textViewFirmwareProgress.setText("Uploading g2-flexII-sys to controller..."));
                                                    String fileName = "g2-flexII-sys_" + serverSys + "_tgz.tgz.enc";

                                                    beginUpload(fileName, result.getSysFirmware());
                                                    isBeginSysDone = true;
                                                } else if (isCoreUploadDone && isSysUploadDone &&
                                                        !isVpagentUploadDone && !isBeginVpagentDone) {
                                                    runOnUiThread(() -> textViewFirmwareProgress.setText("Uploading g2-flexII-vpagent to controller..."));
                                                    String fileName = "g2-flexII-vpagent_" + serverVpagent + "_tgz.tgz.enc";

                                                    beginUpload(fileName, result.getVpagentFirmware());
                                                    isBeginVpagentDone = true;
                                                }

                                                // Polls once per second; an interrupt ends the loop
                                                // early and falls through to the check below.
                                                try {
                                                    Thread.sleep(1000); //1000 milliseconds is one second.
                                                } catch(InterruptedException ex) {
                                                    SupportLog.log(ex);
                                                    break;
                                                }
                                            }

                                            // This message is shown once the loop exits, that is,
                                            // once all three done flags are true or after an
                                            // interrupt, unless a transfer failed and showed its
                                            // error instead.
                                            if (!isUploadFailed) {
                                                setUpdateFirmwareResults("Successfully transferred firmware file(s) to controller and is being " +
                                                        "processed.\n\nPlease wait for an event message indicating system " +
                                                        "updates.");
                                            }
                                        }
                                    }).start();

                                } else if (result.getCode() == 403 &&
                                        result.getMessage().contains("wrong authentication token")) {
                                    // As in the config upload, a 403 with the token message clears
                                    // the stored token so the next attempt prompts for an issue
                                    // number.
                                    setUpdateFirmwareResults("Invalid authentication token found and cleared. Please apply a " +
                                            "new issue number.");
                                    appData.setAuthToken("");
                                } else {
                                    setUpdateFirmwareResults(result.getMessage());
                                }
                            }

                            @Override
                            public void onException(Exception e) {
                                // Certificate failures get a fixed message; any other exception
                                // shows its own message after a prefix.
                                if (e instanceof UntrustedCertificateException) {
                                    setUpdateFirmwareResults("Untrusted Certificate Exception");
                                } else {
                                    setUpdateFirmwareResults("Failed to download firmware: " + e.getMessage());
                                }
                            }

                        }, systemData, coreNeedsUpdate, sysNeedsUpdate, vpagentNeedsUpdate)
                            .execute(TaskTypes.FirmwareDownload);
            }

            // Starts one controller transfer and returns at once; completion arrives through the
            // listener. Progress from the transfer drives the shared progress bar.
            private void beginUpload(String fileName, byte[] data) {
                flexService.fileTransferUpload(new FlexService.FileTransferListener() {
                    @Override
                    public void onResult(String msg, byte[] bytes, String fileName) {
                        String fileType = "";
                        // The component is found from the file name the listener reports: core is
                        // tested first, then sys, then vpagent, and the first match wins. A name
                        // that matches none gives an empty type and sets no done flag.
                        if (fileName.contains("core")) { fileType = "core"; }
                        else if (fileName.contains("sys")) { fileType = "sys"; }
                        else if (fileName.contains("vpagent")) { fileType = "vpagent"; }
                        sendResults(msg, true, fileType);
                    }
                    @Override
                    public void onProgress(String fileName, final int bytesSent, final int bytesTotal) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FlexAssistUtilities.updateProgressBar(progressBar,
                                        bytesSent, bytesTotal);
                            }
                        });
                    }
                    @Override
                    public void onError(String msg) {
                        SupportLog.log("UpdateFirmwareFiles command failed: " + msg);
                        sendResults(msg, false, "");
                    }

                    private void sendResults(final String result,
                                                    final boolean isSuccess,
                                                    final String fileType) {
                        // Flags are written on the UI thread; because they are volatile, the
                        // upload thread sees them on its next poll.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fileType.contains("core")) {
                                    isCoreUploadDone = true;
                                } else if (fileType.contains("sys")) {
                                    isSysUploadDone = true;
                                } else if (fileType.contains("vpagent")) {
                                    isVpagentUploadDone = true;
                                }
                                // A failed transfer reports its error immediately. It passes an
                                // empty file type, so no done flag is set; the failed flag ends
                                // the upload loop instead.
                                if (!isSuccess) {
                                    isUploadFailed = true;
                                    setUpdateFirmwareResults(result);
                                }
                            }
                        });
                    }
                }, data, fileName);
            }
        });
    }

    /**
     * True only when the server reported all three versions. An empty version for any component
     * makes the comparison show "Not connected to server." instead.
     */
    private boolean hasValidServerFirmwareVersions() {
        return !serverCore.equals("") &&
                !serverSys.equals("") &&
                !serverVpagent.equals("");
    }

    /**
     * Returns false for an empty URL, or for a URL that differs from the controller's while a
     * config is applied, after writing the reason into the given text view; otherwise it returns
     * true. With no config applied, any non-empty URL passes.
     */
    private boolean isValidServerUrl(TextView infoTextView) {
        if (androidServerUrl.equals("")) {
            infoTextView.setText(R.string.invalid_server_url_text_1);
            return false;
        } else if (!androidServerUrl.equals(systemData.getNetworkServerUrl())
                && systemData.isConfigApplied()) {
            infoTextView.setText(R.string.invalid_server_url_text_2);
            return false;
        }

        return true;
    }

    /**
     * Builds the firmware text and sets the needs-update flags. Without version info in systemData
     * both text parts are empty and no flag changes. Otherwise it lists the controller's versions
     * and compares each against the server's.
     */
    private void checkForFirmwareUpdates() {
        String currentFirmwareDetails = "";
        String newFirmwareDetails = "";
        String firmwareColor = "Blue";

        if(!systemData.hasVersionInfo()) {
            // Do not show firmware info if not provided in systemData
            textViewFirmwareFiles.setText(TextUtils.concat(
                    FlexAssistUtilities.createDetailsText(currentFirmwareDetails), FlexAssistUtilities.createDetailsText("", newFirmwareDetails, firmwareColor)));
            return;
        }

        currentFirmwareDetails += "g2-flexII-core: " + systemData.getVersionCore() + "\n";
        currentFirmwareDetails += "g2-flexII-sys: " + systemData.getVersionSys() + "\n";
        currentFirmwareDetails += "g2-flexII-vpagent: " + systemData.getVersionVpagent() + "\n";

        // If any server version is empty, no comparison runs and the flags keep their current
        // values.
        if (!hasValidServerFirmwareVersions()) {
            newFirmwareDetails += "Not connected to server.";
        } else {
            String compareCoreString = compareFirmwareVersions("g2-flexII-core",
                                                    systemData.getVersionCore(), serverCore);
            // A component is flagged only when its result is neither a match nor "newer than
            // server". A controller version newer than the server's is reported but not flagged,
            // so it is not downloaded.
            if (!compareCoreString.equals("Firmware versions match.")) {
                newFirmwareDetails += compareCoreString;
                // If contains the word "newer" then assume it is newer- otherwise it is outdated
                coreNeedsUpdate = !compareCoreString.contains("newer than server");
            }

            String compareSysString = compareFirmwareVersions("g2-flexII-sys",
                                                    systemData.getVersionSys(), serverSys);
            if (!compareSysString.equals("Firmware versions match.")) {
                newFirmwareDetails += compareSysString;
                sysNeedsUpdate = !compareSysString.contains("newer than server");
            }

            String compareVpagentString = compareFirmwareVersions("g2-flexII-vpagent",
                                                    systemData.getVersionVpagent(), serverVpagent);
            if (!compareVpagentString.equals("Firmware versions match.")) {
                newFirmwareDetails += compareVpagentString;
                vpagentNeedsUpdate = !compareVpagentString.contains("newer than server");
            }

            // Blue when anything differs in either direction; only when all three match is the
            // up-to-date text added in the success color. Example: core 2-15 against server 2-16
            // flags core and stays blue.
            if (coreNeedsUpdate || sysNeedsUpdate || vpagentNeedsUpdate ||
                compareCoreString.contains("newer than server") ||
                compareSysString.contains("newer than server") ||
                compareVpagentString.contains("newer than server")) {
                firmwareColor = "Blue";
            } else {
                newFirmwareDetails += "Firmware files are up-to-date.";
                firmwareColor = "Success";
            }
        }

        textViewFirmwareFiles.setText(TextUtils.concat(
                FlexAssistUtilities.createDetailsText(currentFirmwareDetails), FlexAssistUtilities.createDetailsText("", newFirmwareDetails, firmwareColor)));
    }

    /**
     * Versions are "major-minor" strings split at the first '-', with each half parsed as a float;
     * the major part is compared first, then the minor. Example: 2-15 against 2-16 has equal
     * majors, so the minors give "not up-to-date (15 < 16)". A string with no '-' makes substring
     * throw, and a non-numeric half makes parseFloat throw.
     */
    private String compareFirmwareVersions(String firmwareName, String currentVersion, String newVersion) {
        float currentMajor = Float.parseFloat(currentVersion.substring(0,currentVersion.indexOf('-')));
        float currentMinor = Float.parseFloat(currentVersion.substring(currentVersion.indexOf('-') + 1,currentVersion.length()));

        float newMajor = Float.parseFloat(newVersion.substring(0,newVersion.indexOf('-')));
        float newMinor = Float.parseFloat(newVersion.substring(newVersion.indexOf('-') + 1,newVersion.length()));

        if (currentMajor > newMajor) {
            // Major parts print as floats, for example "2.0 > 1.0", while minor parts are cast to
            // int before printing.
            return firmwareName + ": newer than server (" + currentMajor + " > " + newMajor + ").\n";
        } else if (currentMajor < newMajor) {
            return firmwareName + ": not up-to-date (" + currentMajor + " < " + newMajor + ").\n";
        } else if (currentMinor > newMinor) {
            return firmwareName + ": newer than server (" + (int) currentMinor + " > " + (int) newMinor + ").\n";
        } else if (currentMinor < newMinor) {
            return firmwareName + ": not up-to-date (" + (int) currentMinor + " < " + (int) newMinor + ").\n";
        } else {
            // checkForFirmwareUpdates compares this exact text with equals and the "newer than
            // server" text with contains, so changing either wording changes the flag logic.
            return "Firmware versions match.";
        }
    }

    /**
     * Asks for an issue number and sends it to the server to authenticate this device. An empty
     * entry shows an alert without contacting the server. Every exit path calls
     * clearIssueNumberPrompt, and after success the user must repeat the action, since nothing
     * retries it.
     */
    public void showIssueNumberPrompt() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(
                getContext(), R.style.Dialog);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_issue_number,
                null);
        alert.setView(dialogView)
                .setPositiveButton("Issue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText issueNumberEditText = dialogView.findViewById(R.id.issue_number);
                        String issueNumber = issueNumberEditText.getText().toString();

                        if (issueNumber.equals("")) {
                            showAlertDialog("Invalid Issue Number.",
                                    "Please provide an issue number.");
                            clearIssueNumberPrompt();
                            return;
                        }

                        // This constructor takes the issue number, and the IssueCommunicator task
                        // type selects the request.
                        new CawAsyncTask(issueNumber, appData, new TaskCallback<TaskResult>() {
                            @Override
                            public void onComplete(TaskResult result) {
                                if (result.isSuccess()) {
                                    showAlertDialog("Success!", "This device has now " +
                                            "been authenticated. Please perform your" +
                                            " action again.");
                                } else {
                                    showAlertDialog("Failed to issue communicator",
                                            "The issue number ID provided" +
                                                    " was not found on the server.\n\nError " +
                                                    "message: " + result.getMessage());
                                }
                                clearIssueNumberPrompt();
                            }

                            @Override
                            public void onException(Exception e) {
                                // Certificate failures get their own explanation; any other
                                // exception shows its message.
                                if (e instanceof UntrustedCertificateException) {
                                    showAlertDialog("Failed to issue communicator",
                                            "The server's certificate is either " +
                                                    "untrusted or self-signed. A valid SSL " +
                                                    "certificate is required.");
                                } else {
                                    showAlertDialog("Failed to issue communicator",
                                            "Error message: " + e.getMessage());
                                }
                                clearIssueNumberPrompt();
                            }
                        }).execute(TaskTypes.IssueCommunicator);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearIssueNumberPrompt();
                    }
                });
        // The dialog cannot be cancelled, so only Issue or Cancel closes it, and both paths reach
        // clearIssueNumberPrompt.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Returns the config and firmware panels to idle: it removes whatever bar progressBar holds,
     * re-enables the buttons, hides both result panels and clears the firmware progress label.
     */
    private void clearIssueNumberPrompt() {
        FlexAssistUtilities.removeProgressBar(progressBar);
        setEnabledForAllButtons(true);
        uploadConfigResults.setVisibility(View.GONE);
        updateFirmwareResults.setVisibility(View.GONE);
        textViewFirmwareProgress.setText("");
    }

    /**
     * Wires the debug-logging toggle and diagnostics collection. Debug logging follows the same
     * command pattern as clock sync, including the reload on success; diagnostics downloads a file
     * from the controller and forwards it to the server.
     */
    public void setupSupport() {
        // Set up debugLogging
        debugLoggingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each support action hides the other's result panel, so only one result shows in
                // the shared section.
                diagnosticsResults.setVisibility(View.GONE);
                debugLoggingResults.setVisibility(View.INVISIBLE);
                progressBar = FlexAssistUtilities.createProgressBar(R.id.debug_logging_btn,
                        diagnosticsSection, getContext());
                setEnabledForAllButtons(false);
                flexService.stopGetEventsBackgroundTask();

                flexService.debugLogging(new FlexService.CommandListener() {
                    @Override
                    public void onResult(String msg) {
                        setResult(msg, true);
                    }

                    @Override
                    public void onError(String msg) {
                        SupportLog.log("DebugLogging command failed: " + msg);
                        setResult(msg, false);
                    }

                    private void setResult(String msg, final boolean successful) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        FlexAssistUtilities.removeProgressBar(progressBar);
                        setEnabledForAllButtons(true);
                        debugLoggingResults.setVisibility(View.VISIBLE);
                        textViewDebugLoggingResults.setText(msg);

                        final Button button =
                                FlexAssistUtilities.createOkButton(
                                        R.id.debug_logging_results_text,
                                        debugLoggingResults,
                                        getContext());
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                debugLoggingResults.setVisibility(View.GONE);
                                flexService.startGetEventsBackgroundTask();
                                FlexAssistUtilities.removeOkButton(button);

                                // Only success reloads the page, so the header's debug-log tag
                                // reflects the new mode; an error just closes the panel.
                                if (successful) {
                                    // Update card to show event
                                    update();
                                }
                            }
                        });
                            }
                        });
                    }
                });
            }
        });

        // Set up diagnostics
        diagnosticsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                textViewDiagnosticsProgress.setText(R.string.diagnostics_progress_text_1);
                debugLoggingResults.setVisibility(View.GONE);
                diagnosticsResults.setVisibility(View.INVISIBLE);
                progressBar = FlexAssistUtilities.createProgressBar(R.id.diagnostics_btn,
                        diagnosticsSection, getContext());
                setEnabledForAllButtons(false);
                flexService.stopGetEventsBackgroundTask();

                clearFiles();

                // Requests the controller file named "diags". On completion the bar is forced to
                // full with a new label before the server upload starts, and the upload then
                // drives the same bar.
                flexService.fileTransferDownload(new FlexService.FileTransferListener() {
                    @Override
                    public void onResult(String msg, byte[] data, String fileName) {
                        // Calling onProgress with 100 of 100 fills the bar and sets the upload
                        // label in one step.
                        onProgress("Uploading diagnostics to server...", 100, 100);
                        uploadDiagnostics(data);
                        return;
                    }

                    @Override
                    public void onProgress(String msg, final int bytesSent, final int bytesTotal) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty message keeps the current label, so updates that only
                                // carry byte counts do not blank it.
                                if (!msg.equals("")) {
                                    textViewDiagnosticsProgress.setText(msg);
                                }
                                FlexAssistUtilities.updateProgressBar(progressBar,
                                        bytesSent, bytesTotal);
                            }
                        });
                    }

                    @Override
                    public void onError(String msg) {
                        SupportLog.log("Upload Diagnostics command failed: " + msg);
                        setDiagnosticsResults(msg);
                    }
                }, "diags");
            }
        });
    }

    /**
     * Sends the diagnostics bytes to the server. The result message is shown whether or not the
     * upload succeeded, and the progress bar is updated only when one exists.
     */
    public void uploadDiagnostics(byte[] data) {
        new CawAsyncTask(appData, data, new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                setDiagnosticsResults(result.getMessage());
                SupportLog.log("result: "+result.getMessage());
            }

            @Override
            public void progressUpdate(int finished, int total) {
                super.progressUpdate(finished, total);
                if (progressBar != null) {
                    FlexAssistUtilities.updateProgressBar(progressBar,
                            finished,
                            total);
                }
            }
        }).execute(TaskTypes.UploadDiagnostics);
    }

    /**
     * The final step for both diagnostics paths. It posts to the UI thread, ends the progress,
     * re-enables the buttons and shows the message with an OK button that restarts event polling.
     */
    private void setDiagnosticsResults(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                FlexAssistUtilities.removeProgressBar(progressBar);
                setEnabledForAllButtons(true);
                diagnosticsResults.setVisibility(View.VISIBLE);
                textViewDiagnosticsProgress.setText("");
                textViewDiagnosticsResult.setText(msg);

                final Button button =
                        FlexAssistUtilities.createOkButton(
                                R.id.diagnostics_results_text,
                                diagnosticsResults,
                                getContext());
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        diagnosticsResults.setVisibility(View.GONE);
                        flexService.startGetEventsBackgroundTask();
                        FlexAssistUtilities.removeOkButton(button);
                    }
                });
            }
        });
    }

    /**
     * Stops event polling and shows the admin login dialog with the current AppData. A later click
     * on the notebook button reads the admin session again.
     */
    private void promptForAdminLogin() {
        if (flexService != null) {
            flexService.stopGetEventsBackgroundTask();
        }

        AdminLoginDialog adminLoginDialog = new AdminLoginDialog(appData);
        adminLoginDialog.show(getActivity().
                        getSupportFragmentManager(),
                "AdminLoginDialogFragment");
    }

    /**
     * Overridden with an empty body, so this fragment writes nothing to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
