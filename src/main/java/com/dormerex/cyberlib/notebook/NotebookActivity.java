/*
 * Hosts the notebook screens for the params read from the launching intent. It fetches the notes
 * with a NotebookAsyncTask, shows them in a NotesFragment, and swaps in a NoteFragment when a note
 * is opened or added. The fetch result's edit, delete and GPS permissions are kept in fields that
 * the list's click listener reads later. All swaps target one container, and only note pages go on
 * the back stack, so back returns to the list. A load failure hides the container behind a
 * response panel whose refresh button retries the fetch.
 */
package com.dormerex.cyberlib.notebook;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.async.NotebookAsyncTask;
import com.dormerex.cyberlib.async.NotebookResult;
import com.dormerex.cyberlib.async.NotebookTaskResult;
import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.cyberlib.common.Constants;
import com.dormerex.cyberlib.common.SupportLog;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookCat;
import com.dormerex.cyberlib.models.NotebookParams;

import java.util.ArrayList;
import java.util.List;

public class NotebookActivity extends AppCompatActivity {
    /**
     * Extras key under which the launching intent carries the NotebookParams; with no extras at
     * all the screen shows the load error instead.
     */
    private static final String PARAMS = "PARAMS";
    /**
     * Passed unchanged to every task and fragment this activity creates; it stays null when the
     * intent has no extras.
     */
    public NotebookParams params;
    public FragmentManager fragmentManager;
    /**
     * The three permission flags start false on each creation and are overwritten only by a
     * successful GetNotesByItem result in loadNotes; refreshes run inside NotesFragment do not
     * change them.
     */
    public boolean allowEdit;
    public boolean allowDelete;
    public boolean viewGPS;
    public FrameLayout fragmentLayout;
    public RelativeLayout layoutResponse;
    public TextView textResponseTitle;
    public TextView textResponseDetails;
    public ImageButton buttonRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notebook);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        fragmentLayout = findViewById(R.id.fragment_container);
        layoutResponse = findViewById(R.id.layout_response);
        textResponseTitle = findViewById(R.id.text_response_title);
        textResponseDetails = findViewById(R.id.text_response_details);
        buttonRefresh = findViewById(R.id.button_refresh);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            displayResponse(getString(R.string.generic_error_title), getString(R.string.failed_to_load_notebook_error));
            return;
        }

        params = bundle.getParcelable(PARAMS);
        fragmentManager = getSupportFragmentManager();
        allowEdit = false;
        allowDelete = false;
        viewGPS = false;

        // Fragments restored after recreation are still in the manager. Fetching is skipped only
        // when the first restored fragment is a NoteFragment, so an open note page is not covered
        // by a fresh list. A restored list is replaced by the fresh one.
        boolean pageLoaded = false;
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (!fragmentList.isEmpty() && fragmentList.get(0).getClass().equals(NoteFragment.class))
            pageLoaded = true;

        if (!pageLoaded) {
            loadNotes();
        }
    }

    /**
     * Logs the message and swaps the fragment container for the error panel. The refresh listener
     * is rebound on each call; its click restores the container before retrying loadNotes, so a
     * new failure shows the panel again.
     */
    private void displayResponse(String title, String details) {
        SupportLog.log(title + ": " + details);

        layoutResponse.setVisibility(View.VISIBLE);
        fragmentLayout.setVisibility(View.GONE);

        textResponseTitle.setText(title);
        textResponseDetails.setText(details);

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutResponse.setVisibility(View.GONE);
                fragmentLayout.setVisibility(View.VISIBLE);

                loadNotes();
            }
        });
    }

    public void openSingleNotePage(Notebook nb, String itemName, ArrayList<NotebookCat> notebookCategories, boolean canEdit, boolean canDelete, boolean canViewGPS) {
        openSingleNotePage(NoteFragment.newInstance(params, nb, itemName, notebookCategories, canEdit, canDelete, canViewGPS));
    }

    public void popBackStack() {
        // Pops synchronously, so the list page is back in the container when this returns; with
        // nothing on the back stack it does nothing.
        fragmentManager.popBackStackImmediate();
    }

    /**
     * Opens a page for a new note through the same transaction as an existing note, but passes no
     * edit or delete flags.
     */
    public void openAddNotePage(String itemName, ArrayList<NotebookCat> notebookCategories, boolean canViewGPS) {
        openSingleNotePage(NoteFragment.newAddNoteInstance(params, itemName, notebookCategories, canViewGPS));
    }

    private void openSingleNotePage(NoteFragment noteFragment) {
        // Replacing and adding a back stack entry makes the back key return to the list.
        // commitAllowingStateLoss lets this run after the activity state is saved, though the
        // change can then be lost if the activity is recreated.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, noteFragment, "NoteFragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack("NoteFragment")
                .commitAllowingStateLoss();
    }

    public void loadNotes() {
        try {
            // Progress and cancel events are ignored, so the screen changes only in onComplete or
            // onException.
            NotebookAsyncTask task = new NotebookAsyncTask(params, new IASyncTaskCallback<NotebookTaskResult>() {

                @Override
                public void progressUpdate(String... values) {
                }

                @Override
                public void progressUpdate(int value, int totalItems) {
                }

                @Override
                public void onException(Exception ex) {
                    displayResponse(getString(R.string.generic_error_title), ex.getMessage());
                }

                @Override
                public void onComplete(NotebookTaskResult result) {
                    NotebookResult nr = result.getResult();
                    if (nr.hasError()) {
                        displayResponse(getString(R.string.generic_error_title), nr.getErrorMessage());
                        return;
                    }

                    // Any other result type is reported as an invalid action, since this task is
                    // only started with GetNotesByItem.
                    if (nr.getType() == TaskActionTypes.GetNotesByItem) {
                        allowEdit = nr.allowEdit();
                        allowDelete = nr.allowDelete();
                        viewGPS = nr.getViewGPS();
                        NotesFragment notesFragment = NotesFragment.newInstance(params, nr);
                        // The listener reads allowEdit, allowDelete and viewGPS when a row is
                        // clicked rather than copying them here.
                        notesFragment.setListener(new NotesFragment.NotesListener() {
                            @Override
                            public void onNoteClicked(Notebook notebook, String itemName, ArrayList<NotebookCat> notebookCategories) {
                                openSingleNotePage(notebook, itemName, notebookCategories, allowEdit, allowDelete, viewGPS);
                            }

                            @Override
                            public void onAddNoteClicked(String itemName, ArrayList<NotebookCat> notebookCategories) {
                                openAddNotePage(itemName, notebookCategories, viewGPS);
                            }
                        });
                        openNotesPage(notesFragment);
                    } else {
                        displayResponse(getString(R.string.generic_error_title), getString(R.string.invalid_action_error));
                    }
                }

                @Override
                public void onCancelled() {
                }
            });
            task.execute(TaskActionTypes.GetNotesByItem);
        } catch (Exception ex) {
            displayResponse(getString(R.string.generic_error_title), ex.getMessage());
        }
    }

    /**
     * The list replaces whatever is in the container, such as the list restored after recreation,
     * and as the first page it gets no back stack entry.
     */
    private void openNotesPage(NotesFragment notesFragment) {
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, notesFragment, "NotesFragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the whole activity instead of popping the back stack, so it leaves even from
        // an open note page.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new placeholder category from Constants on each call; NotesFragment appends one to
     * the end of each non-null category list it takes in.
     */
    public static NotebookCat getNoneCategory() {
        NotebookCat none = new NotebookCat();
        none.setId(Constants.CATEGORY_NONE_ID);
        none.setName(Constants.CATEGORY_NONE_TEXT);
        none.setTextColor(Constants.CATEGORY_NONE_TEXT_COLOR);
        none.setBgColor(Constants.CATEGORY_NONE_BG_COLOR);
        return none;
    }
}
