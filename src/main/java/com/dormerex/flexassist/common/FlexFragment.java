package com.dormerex.flexassist.common;

import androidx.fragment.app.Fragment;

import com.dormerex.cyberlib.models.NotebookParams;
import com.dormerex.flexassist.FlexService;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.common.data.models.mapping.EventMap;

import java.util.HashMap;

/**
 * Base class for fragments hosted by MainActivity. Every helper casts getActivity() to
 * MainActivity, so a different host activity makes these calls throw ClassCastException.
 */
public class FlexFragment extends Fragment {
    
    /**
     * Gets FlexService.
     *
     * @return FlexService's reference to the created service
     */
    protected FlexService getService() {
        // getActivity() is null while the fragment is not attached, so callers must handle a null
        // service.
        if (getActivity() == null)
            return null;
        return ((MainActivity)getActivity()).getService();
    }

    /** Gets event map from HashMap<Integer (Event Type), EventMap>. */
    protected HashMap<Integer, EventMap> getEventMapHashMap() {
        // Returns null while the fragment is detached, the same as getService.
        if (getActivity() == null)
            return null;
        return ((MainActivity)getActivity()).getEventMapHashMap();
    }

    /** Sets MainActivity's emailing diagnostics flag to true or false. */
    protected void setIsEmailingDiagnostics(boolean isEmailing) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).setIsEmailingDiagnostics(isEmailing);
    }

    /** Sets MainActivity's current fragment to this fragment's instance. */
    protected void setCurrentFragment() {
        // Helpers with no return value do nothing while the fragment is detached.
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).setCurrentFragment(this);
    }

    /** Switch the current Activity's Fragment */
    protected void switchFragment(Fragment target) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).switchFragment(target, false);
    }

    /** Runs UI update on Main UI thread. */
    protected void runOnUiThread(Runnable r) {
        if (getActivity() == null)
            return;
        // While detached, the Runnable is dropped rather than queued, so a UI update posted from a
        // background thread after detach is lost.
        getActivity().runOnUiThread(r);
    }

    /**
     * Display AlertDialog given title and message
     * @param title the title for the AlertDialog
     * @param message the message for the Alert Dialog
     */
    protected void showAlertDialog(String title, String message) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).showAlertDialog(title, message);
    }

    /**
     * Sets Controller serial number.
     */
    protected void setControllerSerial(String controllerSerial) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).setControllerSerial(controllerSerial);
    }

    /**
     * Show / Hide Bottom Navigation bar for displaying app menu.
     *
     * @param flag visibility value for the menu.
     */
    protected void setVisibleBottomNav(int flag) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).setVisibleBottomNav(flag);
    }

    /**
     * Enables or disables the Bottom Navigation bar.
     *
     * @param isEnabled Boolean indicating whether the menu should be enabled.
     */
    protected void setEnabledBottomNav(boolean isEnabled) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).setEnabledBottomNav(isEnabled);
    }

    /**
     * Enables program to not take any action when an event occurs.
     *
     * @param isOpeningSettings Boolean indicating whether FlexAssist is opening settings activity or not.
     */
    protected void setIsOpeningSettings(boolean isOpeningSettings) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).setIsOpeningSettings(isOpeningSettings);
    }

    // Debug logging
    protected void log(String debugMessage) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).log(debugMessage);
    }

    /** Clear unwanted files from directory. */
    protected void clearFiles() {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).clearFiles();
    }

    /**
     * Display error dialog given title and message
     * @param title the title for the AlertDialog
     * @param message the message for the Alert Dialog
     */
    protected void showErrorDialog(String title, String message, boolean isCancelable) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).showErrorDialog(title, message, isCancelable);
    }

    /**
     * Opens a new notebook for a page.
     *
     * @param notebookPage  The page name to be opened.
     */
    protected void openNotebook(String notebookPage) {
        if (getActivity() == null)
            return;
        ((MainActivity)getActivity()).openNotebook(notebookPage);
    }

    /**
     * Gets the parameters used to open notebooks.
     *
     * @return parameters to open notebook with.
     */
    protected NotebookParams getNotebookParams() {
        // Returns null while the fragment is detached.
        if (getActivity() == null)
            return null;
        return ((MainActivity)getActivity()).getNotebookParams();
    }

    /**
     * Called after some event occurs to update current Fragment.
     */
    public void update() { }
}
