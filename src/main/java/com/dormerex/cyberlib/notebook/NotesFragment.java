/*
 * Shows one item's notes as a searchable list with a title that counts them, an add button and a
 * refresh button. The first data comes from the arguments built by newInstance, so the first
 * resume shows it without fetching. Each later resume, or a refresh press, reruns the
 * GetNotesByItem task and rebuilds the page through loadPage. The instance is retained across
 * configuration changes, so the data lists, the listener and isFirstTimeLoad outlive its views.
 * Row and add clicks go to the NotesListener the host set, together with the item name and the
 * category list.
 */
package com.dormerex.cyberlib.notebook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.async.NotebookAsyncTask;
import com.dormerex.cyberlib.async.NotebookResult;
import com.dormerex.cyberlib.async.NotebookTaskResult;
import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.cyberlib.common.SupportLog;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookCat;
import com.dormerex.cyberlib.models.NotebookParams;

import java.util.ArrayList;

// This fragment holds all the notebooks for a particular item
public class NotesFragment extends Fragment {
    /**
     * Argument keys: newInstance writes all four and onCreate reads them back.
     */
    public static final String PARAMS = "PARAMS";
    private static final String NOTEBOOKS = "NOTEBOOKS";
    private static final String ITEM_NAME = "ITEM_NAME";
    private static final String CATEGORIES = "CATEGORIES";
    /**
     * Set by the host after creation rather than through arguments; row and add clicks call it
     * directly.
     */
    private NotesListener listener;
    private NotebookParams params;
    private String itemName = "";  // title of the item
    /**
     * These defaults hold when the arguments lack a key; a key present with a null value leaves
     * the field null, which onCreateView reports as a load error.
     */
    private ArrayList<Notebook> notebooks = new ArrayList<>();
    private ArrayList<NotebookCat> categories = new ArrayList<>();
    private View mainView;
    /**
     * True from onCreate until the first onResume, which then skips the fetch because the
     * arguments already supplied the data.
     */
    private boolean isFirstTimeLoad;
    public RelativeLayout layoutHeader;
    public ScrollView scrollViewNotebook;
    public ProgressBar progressNotes;
    public RelativeLayout layoutResponse;
    public TextView textResponseTitle;
    public TextView textResponseDetails;
    public ImageButton buttonRefresh;
    public ImageButton buttonRefreshMenu;

    public static NotesFragment newInstance(NotebookParams params, NotebookResult notebookResult) {
        NotesFragment fragment = new NotesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAMS, params);
        bundle.putParcelableArrayList(NOTEBOOKS, notebookResult.getNotebooks());
        bundle.putString(ITEM_NAME, notebookResult.getName());
        bundle.putParcelableArrayList(CATEGORIES, notebookResult.getCategories());
        fragment.setArguments(bundle);

        return fragment;
    }

    public NotesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstTimeLoad = true;
        // A retained instance does not run onCreate again on a configuration change, so the None
        // category below is appended once per instance.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        if (bundle == null) {
            SupportLog.log("Failed to get arguments (NotesFragment.java)");
            return;
        }

        params = bundle.getParcelable(PARAMS);
        if (bundle.containsKey(NOTEBOOKS))
            notebooks = bundle.getParcelableArrayList(NOTEBOOKS);
        if (bundle.containsKey(ITEM_NAME))
            itemName = bundle.getString(ITEM_NAME);
        if (bundle.containsKey(CATEGORIES))
            categories = bundle.getParcelableArrayList(CATEGORIES);

        if (categories != null)
            categories.add(NotebookActivity.getNoneCategory());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_notes, container, false);
        layoutHeader = mainView.findViewById(R.id.layout_header);
        scrollViewNotebook = mainView.findViewById(R.id.scroll_view_notebook);
        progressNotes = mainView.findViewById(R.id.progress_notes);
        layoutResponse = mainView.findViewById(R.id.layout_response);
        textResponseTitle = mainView.findViewById(R.id.text_response_title);
        textResponseDetails = mainView.findViewById(R.id.text_response_details);
        buttonRefresh = mainView.findViewById(R.id.button_refresh);
        buttonRefreshMenu = mainView.findViewById(R.id.button_refresh_menu);
        // When data is missing, the error panel is shown and the refresh-menu button gets no
        // listener; only the panel's own refresh button can retry.
        if (notebooks == null || itemName == null || categories == null) {
            displayResponse(getString(R.string.generic_error_title), getString(R.string.failed_to_retrieve_notes_error));
            return mainView;
        }

        buttonRefreshMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData();
            }
        });

        loadPage();

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes, such as returning from a note page through the back stack, refetch so
        // changes made there appear in the list.
        if (isFirstTimeLoad) {
            isFirstTimeLoad = false;
            return;
        }

        refreshData();
    }

    public void loadPage() {
        // Guards calls from refreshData as well as from onCreateView; categories is not checked
        // here.
        if (itemName == null || notebooks == null) {
            displayResponse(getString(R.string.generic_error_title), getString(R.string.please_try_again_error));
            return;
        }

        progressNotes.setVisibility(View.VISIBLE);
        TextView textTitle = mainView.findViewById(R.id.text_title);
        // The title format gets the item name and the full note count; the count does not follow
        // the search filter.
        textTitle.setText(getString(R.string.single_note_title, itemName, notebooks.size()));

        Context context = mainView.getContext();
        RecyclerView recyclerView = mainView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A new adapter is built on each call, starts unfiltered and keeps a reference to the
        // current notebooks list.
        NotebookRecyclerViewAdapter adapter = new NotebookRecyclerViewAdapter(notebooks, new NotebookRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Notebook item) {
                listener.onNoteClicked(item, itemName, categories);
            }
        });
        recyclerView.setAdapter(adapter);

        SearchView searchView = mainView.findViewById(R.id.search_view);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; matching runs off the UI thread and the rows update
                // when publishResults runs.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        ImageButton buttonAdd = mainView.findViewById(R.id.button_add);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddNoteClicked(itemName, categories);
            }
        });

        progressNotes.setVisibility(View.GONE);
    }

    /**
     * Replaces header, list and progress with the error panel. Its refresh button brings the
     * header and list back, then refreshData hides the list again behind the progress bar until
     * the result arrives.
     */
    private void displayResponse(String title, String details) {
        SupportLog.log(title + ": " + details);

        layoutResponse.setVisibility(View.VISIBLE);
        layoutHeader.setVisibility(View.GONE);
        scrollViewNotebook.setVisibility(View.GONE);
        progressNotes.setVisibility(View.GONE);

        textResponseTitle.setText(title);
        textResponseDetails.setText(details);

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutResponse.setVisibility(View.GONE);
                layoutHeader.setVisibility(View.VISIBLE);
                scrollViewNotebook.setVisibility(View.VISIBLE);

                refreshData();
            }
        });
    }

    public void setListener(NotesListener listener) {
        this.listener = listener;
    }

    public interface NotesListener {
        void onNoteClicked(Notebook notebook, String itemName, ArrayList<NotebookCat> notebookCategories);

        void onAddNoteClicked(String itemName, ArrayList<NotebookCat> notebookCategories);
    }

    /**
     * Refetches with the same params and shows a progress state while the task runs. A result
     * that arrives after the fragment has left its activity is dropped.
     */
    public void refreshData() {
        progressNotes.setVisibility(View.VISIBLE);
        scrollViewNotebook.setVisibility(View.GONE);

        NotebookAsyncTask task = new NotebookAsyncTask(params, new IASyncTaskCallback<NotebookTaskResult>() {
            @Override
            public void progressUpdate(String... values) {
            }

            @Override
            public void progressUpdate(int value, int totalItems) {
            }

            @Override
            public void onException(Exception ex) {
                // getString needs the fragment to be attached, so an error that arrives after it
                // has left is dropped.
                if (isAdded())
                    displayResponse(getString(R.string.generic_error_title), ex.getMessage());
            }

            @Override
            public void onComplete(NotebookTaskResult result) {
                if (!isAdded())
                    return;
                progressNotes.setVisibility(View.GONE);
                scrollViewNotebook.setVisibility(View.VISIBLE);
                // An error panel left by an earlier refresh goes; a new error shows it again.
                layoutResponse.setVisibility(View.GONE);
                layoutHeader.setVisibility(View.VISIBLE);

                NotebookResult nr = result.getResult();
                if (nr.hasError()) {
                    displayResponse(getString(R.string.generic_error_title), nr.getErrorMessage());
                    return;
                }

                // Each field is replaced only when the result carries it, so a missing part keeps
                // its previous value; a fresh category list also gets the None placeholder at its
                // end.
                if (nr.getNotebooks() != null)
                    notebooks = nr.getNotebooks();
                if (nr.getCategories() != null) {
                    categories = nr.getCategories();
                    categories.add(NotebookActivity.getNoneCategory());
                }
                if (nr.getName() != null)
                    itemName = nr.getName();

                // Rebuilds the title, adapter and click listeners from the updated fields.
                loadPage();
            }

            @Override
            public void onCancelled() {
            }
        });
        // The same action the activity uses for the first load, with the params taken from the
        // arguments.
        task.execute(TaskActionTypes.GetNotesByItem);
    }
}
