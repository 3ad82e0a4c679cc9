/*
 * Shows one notebook note for an item and lets the user switch between a view panel, an edit
 * panel, a delete confirmation and a result panel, sending add, edit, delete and image-fetch
 * requests through NotebookAsyncTask. The factory methods pack the request params, note, item
 * name, categories and permission flags into the argument bundle. onCreate reads them back and
 * seeds editNotebook, and onCreateView binds the views and, only when every required argument is
 * present, calls loadPage to fill the panels and wire the listeners. User changes to the note
 * text, category, coordinates and photo build up in editNotebook, with a captured photo held
 * Base64-encoded in params, and saving hands both to the task, whose callback shows the outcome.
 * The location button checks location mode, then permissions, then starts fused location updates
 * whose fixes fill the coordinate fields and an address line.
 */
package com.dormerex.cyberlib.notebook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.textfield.TextInputEditText;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class NoteFragment extends Fragment {
    /**
     * Narrowed text callback that getTextWatcher adapts to a full TextWatcher, handing over the
     * changed text as a String.
     */
    interface EditTextInterface {
        void onTextChanged(String newValue);
        void afterTextChanged(Editable editable);
    }

    /**
     * The four panels toggleBodyView can switch between; each switch leaves exactly one of the
     * view, edit, delete or response layouts visible.
     */
    private enum Body {View, Edit, Delete, Response}

    /**
     * Keys shared by the argument bundle built in getNotebookBundle, the reads in onCreate and the
     * writes in onSaveInstanceState.
     */
    private static final String PARAMS = "PARAMS";
    private static final String NOTE = "NOTE";
    private static final String ITEM_NAME = "ITEM_NAME";
    private static final String CATEGORIES = "CATEGORIES";
    private static final String ADDING = "ADDING";
    private static final String ALLOW_EDIT = "ALLOW_EDIT";
    private static final String ALLOW_DELETE = "ALLOW_DELETE";
    private static final String VIEW_GPS = "VIEW_GPS";
    /**
     * Serves both as the permission request code and as the activity request code for the camera;
     * onRequestPermissionsResult and onActivityResult each match it in their own callback.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Request code for the coarse and fine location permission prompt; a grant leads straight to
     * requestLocationUpdate.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1;
    /**
     * Passed when opening the system location settings; onActivityResult acts only on
     * CAMERA_REQUEST, so coming back from settings triggers nothing here.
     */
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION_MODE = 2;

    /**
     * Request data for every NotebookAsyncTask; before each task it is given editNotebook, and
     * between a camera capture and the next completed task it carries the encoded photo.
     */
    private NotebookParams params;
    /**
     * The note shown on the view panel; a successful task that returns notebooks replaces it with
     * the first one.
     */
    private Notebook notebook;
    /**
     * Pending changes sent on save or delete, created per instance and seeded with the id, note
     * and category in onCreate; coordinates and the picture flag are filled only by later user
     * actions.
     */
    private Notebook editNotebook = new Notebook();
    /**
     * Spinner position of the note's category as found in loadPage, 0 when no category id matches;
     * the return buttons restore this selection.
     */
    private int originalIdxOfSelectedCat;
    private String itemName;
    private ArrayList<NotebookCat> categories;
    /**
     * True only for instances from newAddNoteInstance; it makes save run AddNote instead of
     * EditNote, opens the page on the edit panel and hides the edit return button.
     */
    private boolean adding;
    private boolean allowEdit = false;
    private boolean allowDelete = false;
    private boolean viewGPS = false;

    public ImageButton buttonBack, buttonEdit, buttonDelete, buttonCamera, buttonLocation, buttonSave,
            buttonEditReturn, buttonDeleteReturn, buttonDeleteConfirm, buttonRefresh, buttonSuccess;
    public TextView textTitle, textPersonName, textCategory, textNote, textModified;
    public LinearLayout layoutCategory;
    public ImageView imageHasPhoto, imageView, imageEditView;
    public ProgressBar progressImage;
    public EditText textInputNote;
    public AppCompatSpinner spinnerCategory;
    public RelativeLayout layoutViewBody, layoutEditBody, layoutDeleteBody,
            layoutButtons, layoutViewButtons, layoutEditButtons, layoutDeleteButtons,
            layoutResponse;
    public TextView textDeleteTitle, textResponseTitle, textResponseDetails;

    /**
     * Obtained once in onCreate; requestLocationUpdate and onDestroy use it to start and stop
     * updates.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The callback of the running location updates, or null when none were requested.
     */
    private LocationCallback locationCallBack;
    /**
     * Shows the loading text while a fix is pending, then the first address line the geocoder
     * finds.
     */
    private TextView mLocationDetailsView;
    private TextInputEditText mLatitudeEditText;
    private TextInputEditText mLongitudeEditText;
    private TextView mLatitudeTextView;
    private TextView mLongitudeTextView;

    /**
     * Root of the inflated layout; loadPage looks up the back button on it.
     */
    private View mainView;

    public NoteFragment() {
        //Intentionally Empty
    }

    /**
     * Builds an add-mode page around an empty Notebook with adding set and edit and delete
     * disallowed.
     */
    public static NoteFragment newAddNoteInstance(NotebookParams params, String itemName,
                                                ArrayList<NotebookCat> categories, boolean viewGPS) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = getNotebookBundle(params, itemName, new Notebook(), categories, true, false, false, viewGPS);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collects all page arguments into one Bundle under the shared keys; both factory methods go
     * through it so onCreate always finds the same keys.
     */
    private static Bundle getNotebookBundle(NotebookParams params, String itemName, Notebook notebook,
                                           ArrayList<NotebookCat> categories, boolean adding,
                                           boolean allowEdit, boolean allowDelete, boolean viewGPS) {
        Bundle args = new Bundle();
        args.putParcelable(PARAMS, params);
        args.putParcelable(NOTE, notebook);
        args.putString(ITEM_NAME, itemName);
        args.putParcelableArrayList(CATEGORIES, categories);
        args.putBoolean(ADDING, adding);
        args.putBoolean(ALLOW_EDIT, allowEdit);
        args.putBoolean(ALLOW_DELETE, allowDelete);
        args.putBoolean(VIEW_GPS, viewGPS);
        return args;
    }

    /**
     * Builds a page for an existing note, never in add mode, with edit, delete and coordinate
     * display controlled by the caller's flags.
     */
    public static NoteFragment newInstance(NotebookParams params, Notebook notebook, String itemName,
                                         ArrayList<NotebookCat> categories, boolean allowEdit,
                                         boolean allowDelete, boolean viewGPS) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = getNotebookBundle(params, itemName, notebook, categories, false, allowEdit, allowDelete, viewGPS);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Seeds the pending-edit copy, so saving without changes sends the current id, note and
     * category. onCreate calls it with the note from the arguments, so a recreated fragment is
     * seeded too.
     */
    private static void setEditNotebookData(NoteFragment fragment, Notebook notebook) {
        fragment.editNotebook.setNotebookId(notebook.getId());
        fragment.editNotebook.setNote(notebook.getNote());
        fragment.editNotebook.setCategoryId(notebook.getCategoryId());
    }

    /**
     * Restores every field from the arguments; without arguments the fields keep their defaults
     * and onCreateView falls through to the response panel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            params = getArguments().getParcelable(PARAMS);
            notebook = getArguments().getParcelable(NOTE);
            itemName = getArguments().getString(ITEM_NAME);
            categories = getArguments().getParcelableArrayList(CATEGORIES);
            allowEdit = getArguments().getBoolean(ALLOW_EDIT);
            allowDelete = getArguments().getBoolean(ALLOW_DELETE);
            viewGPS = getArguments().getBoolean(VIEW_GPS);
            adding = getArguments().getBoolean(ADDING);
            // A missing note skips seeding, leaving editNotebook as a blank Notebook.
            if (notebook != null)
                setEditNotebookData(this, notebook);
        }
        // Called while attached, so getContext is available for creating the client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_note, container, false);
        // The panel layouts and response views are bound before the argument check because
        // toggleBodyView(Response) needs them even when the rest of the page is never set up.
        layoutViewBody = mainView.findViewById(R.id.layout_view_body);
        layoutEditBody = mainView.findViewById(R.id.layout_edit_body);
        layoutDeleteBody = mainView.findViewById(R.id.layout_delete_body);
        textDeleteTitle = mainView.findViewById(R.id.text_delete_title);
        layoutButtons = mainView.findViewById(R.id.layout_buttons);
        layoutViewButtons = mainView.findViewById(R.id.layout_view_buttons);
        layoutEditButtons = mainView.findViewById(R.id.layout_edit_buttons);
        layoutDeleteButtons = mainView.findViewById(R.id.layout_delete_buttons);
        layoutResponse = mainView.findViewById(R.id.layout_response);
        textResponseTitle = mainView.findViewById(R.id.text_response_title);
        textResponseDetails = mainView.findViewById(R.id.text_response_details);
        buttonRefresh = mainView.findViewById(R.id.button_refresh);
        buttonSuccess = mainView.findViewById(R.id.button_success);

        // If any required argument is missing, only the response panel is shown; the remaining
        // views are left unbound and loadPage is not run, so nothing else on the page is wired.
        if(params == null || notebook == null || itemName == null || categories == null) {
            this.toggleBodyView(Body.Response);
            return mainView;
        }

        // Add mode opens on the edit panel; for an existing note no panel switch happens here.
        if (adding) this.toggleBodyView(NoteFragment.Body.Edit);

        textTitle = mainView.findViewById(R.id.text_title);
        textPersonName = mainView.findViewById(R.id.text_person_name);
        layoutCategory = mainView.findViewById(R.id.layout_category);
        textCategory = mainView.findViewById(R.id.text_category);
        imageHasPhoto = mainView.findViewById(R.id.image_has_photo);
        textNote = mainView.findViewById(R.id.text_note);
        textModified = mainView.findViewById(R.id.text_modified);
        this.buttonEdit = mainView.findViewById(R.id.button_edit);
        this.buttonDelete = mainView.findViewById(R.id.button_delete);
        this.imageView = mainView.findViewById(R.id.image_view);
        this.progressImage = mainView.findViewById(R.id.progress_image);
        this.textInputNote = mainView.findViewById(R.id.text_input_note);
        this.spinnerCategory = mainView.findViewById(R.id.spinner_category);
        this.buttonSave = mainView.findViewById(R.id.button_save);
        this.buttonEditReturn = mainView.findViewById(R.id.button_edit_return);
        this.imageEditView = mainView.findViewById(R.id.image_edit_view);
        this.buttonCamera = mainView.findViewById(R.id.button_camera);
        this.buttonLocation = mainView.findViewById(R.id.button_location);
        this.mLocationDetailsView = mainView.findViewById(R.id.text_location_details);
        this.mLatitudeEditText = mainView.findViewById(R.id.text_latitude);
        this.mLongitudeEditText = mainView.findViewById(R.id.text_longitude);
        this.mLatitudeTextView = mainView.findViewById(R.id.text_latitude_view);
        this.mLongitudeTextView = mainView.findViewById(R.id.text_longitude_view);
        this.buttonDeleteReturn = mainView.findViewById(R.id.button_delete_return);
        this.buttonDeleteConfirm = mainView.findViewById(R.id.button_delete_confirm);

        // loadPage dereferences every view bound above, so it must run after all the lookups.
        this.loadPage();
        return mainView;
    }

    /**
     * Writes the same keys and values that the arguments carry.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PARAMS, params);
        outState.putParcelable(NOTE, notebook);
        outState.putString(ITEM_NAME, itemName);
        outState.putParcelableArrayList(CATEGORIES, categories);
        outState.putBoolean(ALLOW_EDIT, allowEdit);
        outState.putBoolean(ALLOW_DELETE, allowDelete);
        outState.putBoolean(VIEW_GPS, viewGPS);
        outState.putBoolean(ADDING, adding);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The updates the location button started end with the page.
        if (locationCallBack != null)
            fusedLocationClient.removeLocationUpdates(locationCallBack);
    }

    /**
     * Fills the view panel from notebook, then attaches every listener, fills the category spinner
     * and starts image setup. Each input gets its text before its watcher is attached, so those
     * initial fills do not write into editNotebook.
     */
    private void loadPage() {
        textTitle.setText(itemName);
        textCategory.setText(notebook.getCategoryName());
        // An empty color string keeps the layout's color; any other value goes to
        // Color.parseColor, which throws for strings it cannot parse.
        String colorStr = notebook.getCategoryBgColor();
        if(!colorStr.equals(""))
            layoutCategory.setBackgroundColor(Color.parseColor(colorStr));
        colorStr = notebook.getCategoryTextColor();
        if(!colorStr.equals(""))
            textCategory.setTextColor(Color.parseColor(colorStr));
        imageHasPhoto.setVisibility(notebook.hasPicture() ? View.VISIBLE : View.GONE);
        textNote.setText(notebook.getNote());
        textModified.setText(notebook.getModified());
        textPersonName.setText(notebook.getPersonName());
        buttonBack = mainView.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToGoBack();
            }
        });
        // Shared by the edit and delete return buttons. It discards pending note and category
        // changes by copying them back from notebook and the saved spinner position, then shows
        // the view panel. Pending coordinates and a captured photo are left as they are.
        View.OnClickListener returnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNotebook.setNote(notebook.getNote());
                // Picks the category at originalIdxOfSelectedCat; with ids [3, 7, 9] and a saved
                // position of 1, editNotebook gets category 7. With an empty list nothing is set.
                for (int i = 0; i < categories.size(); i++) {
                    NotebookCat cat = categories.get(i);
                    if(originalIdxOfSelectedCat == i) {
                        editNotebook.setCategoryId(cat.getId());
                    }
                }
                spinnerCategory.setSelection(originalIdxOfSelectedCat);
                // Setting the text fires the note watcher, which writes the same text into
                // editNotebook again.
                textInputNote.setText(notebook.getNote());
                toggleBodyView(Body.View);
            }
        };
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBodyView(NoteFragment.Body.Edit);
            }
        });
        // The edit and delete entry points are shown only when the caller allowed them.
        buttonEdit.setVisibility(allowEdit ? View.VISIBLE : View.GONE);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBodyView(NoteFragment.Body.Delete);
            }
        });
        buttonDelete.setVisibility(allowDelete ? View.VISIBLE : View.GONE);
        // Without the camera permission it asks first, and a grant continues in
        // onRequestPermissionsResult, which then opens the camera.
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isCameraEnabled())
                    NoteFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                else
                    startCameraActivity();
            }
        });
        // The read-only coordinate labels are filled only when the note has a location and
        // coordinate display is on.
        if (notebook.hasLocation() && viewGPS) {
            this.mLatitudeTextView.setText(this.getString(R.string.latitude_prefix, notebook.getLatitude().toString()));
            this.mLongitudeTextView.setText(this.getString(R.string.longitude_prefix, notebook.getLongitude().toString()));
        }
        if (viewGPS) {
            this.buttonLocation.setVisibility(View.VISIBLE);
            this.mLatitudeEditText.setVisibility(View.VISIBLE);
            this.mLongitudeEditText.setVisibility(View.VISIBLE);
            // The checks run in order: location mode off shows the settings dialog, missing
            // permissions triggers a prompt, and a missing client is only logged. Updates start
            // only when all three checks pass.
            buttonLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isLocationModeEnabled())
                        showLocationModeDialog();
                    else if (!areCoarseFineLocationPermissionsGranted())
                        NoteFragment.this.requestPermissions(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                    else if (fusedLocationClient == null)
                        SupportLog.log("Failed to retrieve fused location client...");
                    else
                        NoteFragment.this.requestLocationUpdate();
                }
            });
            this.mLatitudeEditText.setText(String.valueOf(notebook.getLatitude()));
            this.mLatitudeEditText.addTextChangedListener(getTextWatcher(new EditTextInterface() {
                @Override
                public void onTextChanged(String newValue) {
                    // Empty text stores 0; text that does not parse, such as "-", is logged and
                    // editNotebook keeps its previous latitude. "12.5" stores 12.5.
                    double latitude = 0;
                    try {
                        if (!newValue.equals("")) {
                            latitude = Double.parseDouble(newValue);
                        }
                        editNotebook.setLatitude(latitude);
                    } catch (NumberFormatException ex) {
                        SupportLog.log(ex);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Intentionally Empty
                }
            }));
            this.mLongitudeEditText.setText(String.valueOf(notebook.getLongitude()));
            this.mLongitudeEditText.addTextChangedListener(getTextWatcher(new EditTextInterface() {
                @Override
                public void onTextChanged(String newValue) {
                    // Same rules as latitude: empty stores 0, unparsable text is logged and the
                    // previous longitude is kept.
                    double longitude = 0;
                    try {
                        if (!newValue.equals("")) {
                            longitude = Double.parseDouble(newValue);
                        }
                        editNotebook.setLongitude(longitude);
                    } catch (NumberFormatException ex) {
                        SupportLog.log(ex);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Intentionally Empty
                }
            }));
        } else {
            this.buttonLocation.setVisibility(View.GONE);
            this.mLatitudeEditText.setVisibility(View.GONE);
            this.mLongitudeEditText.setVisibility(View.GONE);
        }
        // The note watcher copies every change into editNotebook, so save sends the latest text
        // without reading the field.
        textInputNote.setText(notebook.getNote());
        textInputNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Intentionally Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editNotebook.setNote(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Intentionally Empty
            }
        });
        // Finds the spinner position of the note's category. With category ids [3, 7, 9] and a
        // note in category 9 the position is 2. With no match it stays 0, and if ids repeat the
        // last match wins.
        originalIdxOfSelectedCat = 0;
        ArrayList<String> categoryNames = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            NotebookCat cat = categories.get(i);
            if(cat.getId() == notebook.getCategoryId()) {
                originalIdxOfSelectedCat = i;
            }
            categoryNames.add(cat.getName());
        }
        // Names are added in the same order as categories, so a spinner position is also an index
        // into categories, which onItemSelected relies on.
        spinnerCategory.setAdapter(createSpinnerAdapter(categoryNames));
        spinnerCategory.setSelection(originalIdxOfSelectedCat);
        // Colors the spinner and its displayed item with the chosen category's colors, sets the
        // text to 20sp and records the category id in editNotebook.
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                NotebookCat cat = categories.get(i);
                String colorStr = cat.getBgColor();
                if(!colorStr.equals(""))
                    adapterView.setBackgroundColor(Color.parseColor(colorStr));
                // The displayed item view can be null before the spinner is laid out, so its
                // styling is skipped then, while the category id is still recorded.
                TextView textView = (TextView) adapterView.getChildAt(0);
                if(textView != null) {
                    colorStr = cat.getTextColor();
                    if (!colorStr.equals(""))
                        textView.setTextColor(Color.parseColor(colorStr));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                editNotebook.setCategoryId(cat.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //Intentionally Empty
            }
        });
        // Attaches the pending changes to params before running the task, since the task reads
        // them from params.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                params.setEditNotebook(editNotebook);
                runTask(adding ? TaskActionTypes.AddNote : TaskActionTypes.EditNote);
            }
        });
        buttonEditReturn.setOnClickListener(returnListener);
        if (adding) {
            this.buttonEditReturn.setVisibility(View.GONE);
        }
        this.buttonDeleteReturn.setOnClickListener(returnListener);
        // Delete sends editNotebook too; it carries the id seeded from notebook in onCreate.
        this.buttonDeleteConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                params.setEditNotebook(editNotebook);
                runTask(TaskActionTypes.DeleteNote);
            }
        });
        setupImage();
        progressImage.setVisibility(View.GONE);
    }

    /**
     * A note that already has a stored picture fetches it through a GetNoteImg task into the view
     * image. Otherwise a pending encoded photo in params is decoded into the edit preview and
     * marks editNotebook as having a picture. The stored picture takes precedence over a pending
     * one.
     */
    private void setupImage() {
        imageView.setVisibility(View.GONE);
        imageEditView.setVisibility(View.GONE);
        String encodedImgStr = params.getEncodedImgStr();
        // Both null and an empty string count as no pending photo.
        boolean hasTempEncodedImage = encodedImgStr != null && !encodedImgStr.equals("");
        if(notebook.hasPicture()) {
            imageView.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.VISIBLE);
            params.setEditNotebook(editNotebook);
            runTask(TaskActionTypes.GetNoteImg);
        } else if (hasTempEncodedImage) {
            editNotebook.setHasPicture(true);
            // BitmapFactory returns null for bytes it cannot decode, in which case the preview
            // stays hidden although the picture flag is already set.
            byte[] imageBytes = Base64.decode(encodedImgStr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if(bitmap != null) {
                imageEditView.setVisibility(View.VISIBLE);
                imageEditView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Switches the page between its panels. The view, edit and delete cases also clear the
     * response texts, while Response keeps whatever was written just before the call and hides the
     * whole button bar.
     */
    private void toggleBodyView(Body body) {
        switch (body) {
            case View:
                layoutViewBody.setVisibility(View.VISIBLE);
                layoutEditBody.setVisibility(View.GONE);
                layoutDeleteBody.setVisibility(View.GONE);
                layoutResponse.setVisibility(View.GONE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutViewButtons.setVisibility(View.VISIBLE);
                layoutEditButtons.setVisibility(View.GONE);
                layoutDeleteButtons.setVisibility(View.GONE);
                textDeleteTitle.setVisibility(View.GONE);
                textResponseTitle.setText("");
                textResponseDetails.setText("");
                break;
            case Edit:
                layoutViewBody.setVisibility(View.GONE);
                layoutEditBody.setVisibility(View.VISIBLE);
                layoutDeleteBody.setVisibility(View.GONE);
                layoutResponse.setVisibility(View.GONE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutViewButtons.setVisibility(View.GONE);
                layoutEditButtons.setVisibility(View.VISIBLE);
                layoutDeleteButtons.setVisibility(View.GONE);
                textDeleteTitle.setVisibility(View.GONE);
                textResponseTitle.setText("");
                textResponseDetails.setText("");
                break;
            case Delete:
                layoutViewBody.setVisibility(View.GONE);
                layoutEditBody.setVisibility(View.GONE);
                layoutDeleteBody.setVisibility(View.VISIBLE);
                layoutResponse.setVisibility(View.GONE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutViewButtons.setVisibility(View.GONE);
                layoutEditButtons.setVisibility(View.GONE);
                layoutDeleteButtons.setVisibility(View.VISIBLE);
                textDeleteTitle.setVisibility(View.VISIBLE);
                textResponseTitle.setText("");
                textResponseDetails.setText("");
                break;
            // Callers set the response title and details before switching here, since this case
            // leaves them untouched.
            case Response:
                layoutViewBody.setVisibility(View.GONE);
                layoutEditBody.setVisibility(View.GONE);
                layoutDeleteBody.setVisibility(View.GONE);
                layoutResponse.setVisibility(View.VISIBLE);
                layoutButtons.setVisibility(View.GONE);
                layoutViewButtons.setVisibility(View.GONE);
                layoutEditButtons.setVisibility(View.GONE);
                layoutDeleteButtons.setVisibility(View.GONE);
                textDeleteTitle.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one notebook action in the background with save and delete-confirm disabled until it
     * completes. The callback re-enables them, drops any pending photo, ignores the outcome if the
     * fragment is no longer attached, and otherwise shows either the error or the success panel.
     */
    private void runTask(final TaskActionTypes action) {
        toggleTaskButtons(false);
        NotebookAsyncTask task = new NotebookAsyncTask(params, new IASyncTaskCallback<NotebookTaskResult>() {
            @Override
            public void onComplete(NotebookTaskResult results) {
                toggleTaskButtons(true);
                NotebookResult result = results.getResult();
                // Every completed task of any action clears the pending photo, so a captured photo
                // goes out with at most one request.
                if(params.getEncodedImgStr() != null) {
                    params.setEncodedImgStr(null);
                }
                // A result that arrives after the user has left the page is not shown.
                if(!isAdded())
                    return;
                // On error the code and message fill the response panel, and its button only
                // leaves the page.
                if(result.hasError()) {
                    SupportLog.log(result.getErrorCode() + ": " + result.getErrorMessage());
                    textResponseTitle.setText(result.getErrorCode());
                    textResponseDetails.setText(result.getErrorMessage());
                    buttonRefresh.setVisibility(View.VISIBLE);
                    buttonSuccess.setVisibility(View.GONE);
                    buttonRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tryToGoBack();
                        }
                    });
                    toggleBodyView(NoteFragment.Body.Response);
                    return;
                }
                buttonRefresh.setVisibility(View.GONE);
                buttonSuccess.setVisibility(View.VISIBLE);
                buttonSuccess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tryToGoBack();
                    }
                });
                // Only add, edit and delete get a success title; GetNoteImg sets none because it
                // does not open the response panel.
                if(action.equals(TaskActionTypes.AddNote))
                    textResponseTitle.setText(getString(R.string.add_note_success, itemName));
                else if(action.equals(TaskActionTypes.EditNote))
                    textResponseTitle.setText(getString(R.string.edit_note_success, itemName));
                else if(action.equals(TaskActionTypes.DeleteNote))
                    textResponseTitle.setText(getString(R.string.delete_note_success, itemName));
                // The first returned note replaces notebook, but the views already on screen are
                // not refilled from it.
                if(result.getNotebooks() != null && result.getNotebooks().size() > 0) {
                    notebook = result.getNotebooks().get(0);
                }
                // An image fetch updates the picture in place and keeps the current panel; every
                // other action switches to the response panel.
                if(action.equals(TaskActionTypes.GetNoteImg)) {
                    notebook.setHasPicture(true);
                    progressImage.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(result.getImage());
                } else
                    toggleBodyView(NoteFragment.Body.Response);
            }

            @Override
            public void onException(Exception exception) {
                //Intentionally Empty
            }

            @Override
            public void onCancelled() {
                //Intentionally Empty
            }

            @Override
            public void progressUpdate(String... values) {
                //Intentionally Empty
            }

            @Override
            public void progressUpdate(int progress, int total) {
                //Intentionally Empty
            }
        });
        task.execute(action);
    }

    /**
     * Used around each task to block repeated saves or deletes; it needs buttonSave and
     * buttonDeleteConfirm to be bound.
     */
    public void toggleTaskButtons(boolean enabled) {
        this.buttonSave.setEnabled(enabled);
        this.buttonDeleteConfirm.setEnabled(enabled);
    }

    /**
     * Reports false when the fragment has no context, which leads to a permission prompt.
     */
    private boolean isCameraEnabled() {
        Context context = getContext();
        return context != null && context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The photo comes back through onActivityResult under CAMERA_REQUEST; if no camera app can be
     * started, the exception is logged and nothing else happens.
     */
    private void startCameraActivity() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (Exception e) {
            SupportLog.log(e);
        }
    }

    /**
     * Only the first grant result is checked. For the location prompt that is the coarse
     * permission, the first one requested. A denial of either prompt does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final boolean cameraPermissionGranted = (requestCode == CAMERA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        final boolean locationPermissionGranted = (requestCode == MY_PERMISSIONS_REQUEST_FOR_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        if (cameraPermissionGranted)
            startCameraActivity();
        else if (locationPermissionGranted)
            requestLocationUpdate();
    }

    /**
     * Shows the loading text, then requests repeated high-accuracy fixes, replacing any earlier
     * callback. The lint suppression relies on the permission checks done by the location button
     * and the permission callback, and a SecurityException is still caught and logged.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdate() {
        try {
            mLocationDetailsView.setText(R.string.loading_location);
            if (fusedLocationClient == null) {
                SupportLog.log("FusedLocationClient is null in requestLocationUpdate...");
                return;
            }
            LocationRequest locationRequest = LocationRequest.create();
            // 1000 * 60 is 60,000 ms, a fix about once a minute; the fastest rate accepted is 1000
            // * 5, every 5 seconds.
            locationRequest.setInterval(1000 * 60);
            locationRequest.setFastestInterval(1000 * 5);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A second tap replaces the running updates instead of adding to them.
            if (locationCallBack != null)
                fusedLocationClient.removeLocationUpdates(locationCallBack);
            locationCallBack = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        SupportLog.log("Location result was null...");
                        return;
                    }
                    // Locations in a batch are handled in order, so the last one ends up in the
                    // fields.
                    for (Location location : locationResult.getLocations())
                        handleLocationResult(location);
                }
            };
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallBack, null);
        } catch (SecurityException ex) {
            SupportLog.log(ex);
        }
    }

    /**
     * From Android P on, it asks LocationManager. On older versions it reads the secure
     * LOCATION_MODE setting, where a missing value counts as off. It needs an attached activity.
     */
    private boolean isLocationModeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * Both permissions must be granted; having only one still leads to the permission prompt.
     */
    private boolean areCoarseFineLocationPermissionsGranted() {
        return getContext().checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && getContext().checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reverse-geocodes the fix to at most one address and shows its first line, then writes the
     * coordinates into the inputs and editNotebook. If the geocoder throws IOException, the
     * exception is logged before the coordinates are written, so that fix is dropped.
     */
    private void handleLocationResult(Location location) {
        try {
            if (location == null) {
                SupportLog.log("Geolocation: location was null. FusedLocationClient failed to connect to a client...");
                return;
            }
            if (getContext() == null) {
                SupportLog.log("Tried to retrieve the location, but context was null...");
                return;
            }
            Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
            // A null or empty address list leaves the location text as it was, while the
            // coordinates are still written.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                mLocationDetailsView.setText(address.getAddressLine(0));
            }
            // These setText calls fire the coordinate watchers, which parse the text again; the
            // direct setters below then store the exact double values.
            this.mLatitudeEditText.setText(String.valueOf(location.getLatitude()));
            this.mLongitudeEditText.setText(String.valueOf(location.getLongitude()));
            this.editNotebook.setLatitude(location.getLatitude());
            this.editNotebook.setLongitude(location.getLongitude());
        } catch (IOException ex) {
            SupportLog.log(ex);
        }
    }

    /**
     * Cannot be dismissed by tapping outside or pressing back. OK opens the system location
     * settings and cancel just closes the dialog.
     */
    private void showLocationModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Location Mode Disabled")
                .setMessage("Please turn on location mode in order to use the geolocation feature.")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_FOR_LOCATION_MODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Takes the camera's thumbnail from the "data" extra and rotates landscape shots upright. It
     * then stores the photo as a quality-100 JPEG encoded in Base64 in params, where the next save
     * picks it up, and shows it in the edit preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() == null) {
                SupportLog.log("Failed to retrieve camera data...");
                return;
            }
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo == null) {
                SupportLog.log("Failed to retrieve photo bitmap...");
                return;
            }
            // A wider-than-tall photo is turned 90 degrees, so a 160x120 thumbnail becomes
            // 120x160.
            if (photo.getWidth() > photo.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            params.setEncodedImgStr(Base64.encodeToString(byteArray, Base64.DEFAULT));
            imageEditView.setVisibility(View.VISIBLE);
            imageEditView.setImageBitmap(photo);
        }
    }

    /**
     * Uses the platform's simple spinner layouts for both the closed item and the dropdown rows.
     */
    private ArrayAdapter<String> createSpinnerAdapter(ArrayList<String> categoryNames) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, categoryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Relies on the host activity being a NotebookActivity, and does nothing when the fragment is
     * detached.
     */
    public void tryToGoBack() {
        NotebookActivity activity = (NotebookActivity)getActivity();
        if(activity != null)
            activity.popBackStack();
    }

    /**
     * Forwards only onTextChanged and afterTextChanged to the given callback, turning the text
     * into a String first; beforeTextChanged is ignored.
     */
    private TextWatcher getTextWatcher(final EditTextInterface editTextInterface) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Intentionally Empty
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editTextInterface.onTextChanged(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
                editTextInterface.afterTextChanged(s);
            }
        };
    }
}
