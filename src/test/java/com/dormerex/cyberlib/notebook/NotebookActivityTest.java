/*
 * Exercises the notebook of one controller against a server started by the AppTest base class,
 * whose stored notes per account and serial are read back to check each change. The helpers sign
 * in with the app's own tasks, which store the token and admin session in AppData. Opening a
 * notebook takes the intent MainActivity started, since Robolectric only records it, and builds
 * NotebookActivity from it. The list and note screens are fragments found by the tags
 * "NotesFragment" and "NoteFragment", and every step waits for its fragment to be resumed and
 * drawn before checking it. The seeded notebook holds three notes, and only the first of them has
 * a photo.
 */
package com.dormerex.cyberlib.notebook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.async.NotebookAsyncTask;
import com.dormerex.cyberlib.async.NotebookTaskResult;
import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookParams;
import com.dormerex.flexassist.AppTest;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.settings.tasks.CawAsyncTask;
import com.dormerex.stubs.server.ServerState;
import com.dormerex.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notebook of the controller's item, against the server stand-in (account "Harbor Street Offices", admin login required). */
public class NotebookActivityTest extends AppTest {
    /**
     * Serial of the controller whose notebook is opened, also the item id in the notebook
     * parameters.
     */
    private static final String SERIAL = "FX2A00417";
    private static final String ACCOUNT = "Harbor Street Offices";
    private static final String ITEM = "Front Entrance Controller";

    @Test
    public void notebookListsSearchesRefreshesAndRetriesAFailedLoad() throws Exception {
        // signIn leaves a token and an admin session in AppData, which the notebook's loads need.
        MainActivity main = signIn();
        NotebookActivity nb = openNotebook(main);
        RecyclerView list = waitForList(nb, 3);
        // The title is the item name with the number of notes in parentheses, so it reads (3) for
        // the seeded notebook and (4) after the add below.
        assertEquals(ITEM + " (3)", text(nb.findViewById(R.id.text_title)));
        assertEquals("Door closer adjusted; latch now catches on every close.", noteText(list, 0));
        saveScreen(list, "notebook");

        // Search matches the note, the person and the category; clearing it shows all again.
        SearchView search = nb.findViewById(R.id.search_view);
        // "security" matches the seeded note whose category is Security, so one row remains.
        search.setQuery("security", false);
        waitForRows(list, 1);
        assertEquals("Tamper switch tested OK.", noteText(list, 0));
        search.setQuery("", false);
        waitForRows(list, 3);

        // Another device adds a note; refresh shows it.
        NotebookParams other = params();
        Notebook note = new Notebook();
        note.setNote("Strike plate replaced.");
        // Category id 3 only needs to be one the server accepts; the refreshed row's text is what
        // is checked.
        note.setCategoryId(3);
        other.setEditNotebook(note);
        AtomicReference<NotebookTaskResult> added = new AtomicReference<>();
        new NotebookAsyncTask(other, new TaskCallback<NotebookTaskResult>() {
            @Override
            public void onComplete(NotebookTaskResult result) {
                added.set(result);
            }
        }).execute(TaskActionTypes.AddNote);
        waitFor(() -> added.get() != null, 10000);
        // Both the task's own result and the server's answer inside it have to show no error.
        assertFalse(added.get().getResult().hasError());
        assertTrue(added.get().isSuccess());
        nb.findViewById(R.id.button_refresh_menu).performClick();
        RecyclerView refreshed = waitForList(nb, 4);
        assertEquals(ITEM + " (4)", text(nb.findViewById(R.id.text_title)));
        // The new note is listed last, at position 3 after the three seeded ones.
        assertEquals("Strike plate replaced.", noteText(refreshed, 3));

        // With the server stopped the load fails and the response panel shows; its retry loads again,
        // reaching the restarted server (which has forgotten the token) and showing its answer.
        server.stop();
        NotebookActivity failed = openNotebook(main);
        waitFor(() -> failed.layoutResponse.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, failed.fragmentLayout.getVisibility());
        assertEquals("Error", text(failed.textResponseTitle));
        // The error details name the server address, and the assertion message prints them when
        // the check fails.
        assertTrue(text(failed.textResponseDetails), text(failed.textResponseDetails).contains("localhost"));
        // The field is replaced so that the later request check reads the log of the restarted
        // server.
        server = StubServer.start();
        failed.buttonRefresh.performClick();
        // The retry reaches the new server, which rejects the token the old one issued, and the
        // screen shows that answer as the details.
        waitFor(() -> text(failed.textResponseDetails).equals("wrong authentication token"), 10000);
        assertEquals(View.VISIBLE, failed.layoutResponse.getVisibility());
        List<String> requests = server.requests();
        // The last request logged is the retried notebook load, a POST to the notebooks service.
        assertEquals("POST localhost /CyberAuditWeb/services/notebooks", requests.get(requests.size() - 1));
    }

    @Test
    public void noteShowsItsDetailsAndFetchesItsPhoto() throws Exception {
        MainActivity main = signIn();
        NotebookActivity nb = openNotebook(main);
        RecyclerView list = waitForList(nb, 3);

        // A note without a photo asks the server for nothing more.
        int requests = server.requests().size();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        NoteFragment plain = waitForNote(nb);
        // 300 ms gives a photo fetch time to start; the unchanged count shows none was made.
        runFor(300);
        assertEquals(requests, server.requests().size());
        assertEquals("Tamper switch tested OK.", text(plain.textNote));
        assertEquals("Security", text(plain.textCategory));
        assertEquals(View.GONE, plain.imageView.getVisibility());
        // Back returns to the list, which is waited for again before the next row is used.
        plain.buttonBack.performClick();

        // A note with a photo fetches it (GetNoteImg) and shows it with its location.
        list = waitForList(nb, 3);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        NoteFragment photo = waitForNote(nb);
        assertEquals(ITEM, text(photo.textTitle));
        assertEquals("Alex Admin", text(photo.textPersonName));
        // The coordinates are shown with a "Latitude: " or "Longitude: " label in front of the
        // stored value.
        assertEquals("Latitude: 41.8857", text(photo.getView().findViewById(R.id.text_latitude_view)));
        assertEquals("Longitude: -87.6229", text(photo.getView().findViewById(R.id.text_longitude_view)));
        assertEquals(View.VISIBLE, photo.buttonEdit.getVisibility());
        assertEquals(View.VISIBLE, photo.buttonDelete.getVisibility());
        // The photo arrives in a separate fetch after the note is shown, hence the wait for the
        // drawable.
        waitFor(() -> photo.imageView.getDrawable() != null, 10000);
        Bitmap shown = ((BitmapDrawable) photo.imageView.getDrawable()).getBitmap();
        // The shown bitmap is compared by size with the JPEG the server stores for the first note.
        Bitmap stored = decode(server.notes(ACCOUNT, SERIAL).get(0).photo);
        assertEquals(stored.getWidth(), shown.getWidth());
        assertEquals(stored.getHeight(), shown.getHeight());
        assertEquals(View.VISIBLE, photo.imageView.getVisibility());
        assertEquals(View.GONE, photo.progressImage.getVisibility());
    }

    @Test
    public void noteIsAddedEditedAndDeletedAndAServerErrorIsShown() throws Exception {
        MainActivity main = signIn();
        NotebookActivity nb = openNotebook(main);
        waitForList(nb, 3);

        // Add: text, category, camera photo (the host's camera app answers with a thumbnail), typed coordinates.
        nb.findViewById(R.id.button_add).performClick();
        NoteFragment add = waitForNote(nb);
        assertEquals(View.VISIBLE, add.layoutEditBody.getVisibility());
        add.textInputNote.setText("Reader replaced at the side door.");
        // The spinner lists "None" at position 0, so position 2 is stored as category id 2, as
        // checked below.
        add.spinnerCategory.setSelection(2); // None, Maintenance, Security, ...
        ((EditText) add.getView().findViewById(R.id.text_latitude)).setText("41.8861");
        ((EditText) add.getView().findViewById(R.id.text_longitude)).setText("-87.6235");
        // With the camera already granted, the tap starts the capture at once instead of asking
        // for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        add.buttonCamera.performClick();
        Intent capture = shadowOf(nb).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.BLUE);
        shadowOf(nb).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        // 300 ms lets the returned thumbnail be turned into the preview before it is checked.
        runFor(300);
        assertEquals(View.VISIBLE, add.imageEditView.getVisibility());
        add.buttonSave.performClick();
        waitForResponse(add);
        assertEquals("The note was added to " + ITEM + ".", text(add.textResponseTitle));
        assertEquals(View.VISIBLE, add.buttonSuccess.getVisibility());
        List<ServerState.Note> notes = server.notes(ACCOUNT, SERIAL);
        assertEquals(4, notes.size());
        // The added note is the fourth stored one, after the three seeded notes.
        ServerState.Note added = notes.get(3);
        assertEquals("Reader replaced at the side door.", added.text);
        assertEquals(2, added.categoryId);
        // The typed coordinates come back as doubles, compared within 1e-9.
        assertEquals(41.8861, added.latitude, 1e-9);
        assertEquals(-87.6235, added.longitude, 1e-9);
        assertEquals("Alex Admin", added.personName);
        Bitmap photo = decode(added.photo);
        // The 160 x 120 thumbnail is stored 120 x 160, as the camera activity test also shows.
        assertEquals(120, photo.getWidth()); // stored upright
        assertEquals(160, photo.getHeight());
        // The success button closes the response and goes back to the list, now with four rows.
        add.buttonSuccess.performClick();
        RecyclerView list = waitForList(nb, 4);

        // Edit the new note.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        NoteFragment edit = waitForNote(nb);
        // Editing starts only after the note's photo has arrived.
        waitFor(() -> edit.imageView.getDrawable() != null, 10000);
        edit.buttonEdit.performClick();
        assertEquals(View.VISIBLE, edit.layoutEditBody.getVisibility());
        edit.textInputNote.setText("Reader replaced and tested.");
        edit.buttonSave.performClick();
        waitForResponse(edit);
        assertEquals("The note of " + ITEM + " was saved.", text(edit.textResponseTitle));
        ServerState.Note edited = server.notes(ACCOUNT, SERIAL).get(3);
        assertEquals("Reader replaced and tested.", edited.text);
        // Only the text was changed, so the category stays 2 after the save.
        assertEquals(2, edited.categoryId);
        edit.buttonSuccess.performClick();
        list = waitForList(nb, 4);
        assertEquals("Reader replaced and tested.", noteText(list, 3));

        // Delete it.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        NoteFragment delete = waitForNote(nb);
        waitFor(() -> delete.imageView.getDrawable() != null, 10000);
        // Delete first shows a confirmation body; the note is only removed after the confirm tap.
        delete.buttonDelete.performClick();
        assertEquals(View.VISIBLE, delete.layoutDeleteBody.getVisibility());
        delete.buttonDeleteConfirm.performClick();
        waitForResponse(delete);
        assertEquals("The note was deleted from " + ITEM + ".", text(delete.textResponseTitle));
        assertEquals(3, server.notes(ACCOUNT, SERIAL).size());
        delete.buttonSuccess.performClick();
        list = waitForList(nb, 3);

        // The admin session ends on the server (as the app's 30-minute logout does): saving shows the server's code and message.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        NoteFragment failing = waitForNote(nb);
        failing.buttonEdit.performClick();
        failing.textInputNote.setText("Tamper switch replaced.");
        // The logout runs after the edit is typed but before the save, so the screen still holds
        // the admin session the server has just ended.
        assertTrue(run(cb -> new CawAsyncTask(new AppData(app), cb), TaskTypes.Logout).isSuccess());
        failing.buttonSave.performClick();
        waitForResponse(failing);
        // The server's status code appears in the title and its message in the details.
        assertEquals("Action Failed (401)", text(failing.textResponseTitle));
        assertEquals("Admin login required", text(failing.textResponseDetails));
        // After a failure, refresh is offered instead of the success button.
        assertEquals(View.VISIBLE, failing.buttonRefresh.getVisibility());
        assertEquals(View.GONE, failing.buttonSuccess.getVisibility());
        // The failed save left the stored text unchanged.
        assertEquals("Tamper switch tested OK.", server.notes(ACCOUNT, SERIAL).get(1).text);
    }

    @Test
    public void notebookOutlivesRecreationAndLeaving() throws Exception {
        // Params travel in a parcel across a process restart, with their type and pending photo.
        NotebookParams sent = params();
        sent.setType(TaskActionTypes.AddNote);
        sent.setEncodedImgStr("/9j/2Q==");
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The position is reset to 0 so that reading starts at the first written value.
        parcel.setDataPosition(0);
        NotebookParams received = NotebookParams.CREATOR.createFromParcel(parcel);
        assertEquals(TaskActionTypes.AddNote, received.getType());
        assertEquals("/9j/2Q==", received.getEncodedImgStr());

        // Recreated with the list showing, the notebook loads it again and shows it once.
        MainActivity main = signIn();
        main.openNotebook(SERIAL);
        // The notebook is built from the intent main started, so its parameters come from that
        // intent's extras.
        ActivityController<NotebookActivity> screen = Robolectric.buildActivity(NotebookActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitForList(screen.get(), 3);
        int loads = server.requests().size();
        screen.recreate();
        // Recreating triggers a fresh load, seen as a new server request.
        waitFor(() -> server.requests().size() > loads, 10000);
        runFor(300);
        RecyclerView list = waitForList(screen.get(), 3);
        // After the reload only one fragment is attached, so the list was not added a second time.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());

        // Recreated with a note open, saving still edits that note, also when the user leaves before the answer.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitForNote(screen.get());
        screen.recreate();
        // The note fragment is restored after recreation, and the edit below still goes to the
        // note opened before it.
        NoteFragment note = waitForNote(screen.get());
        note.buttonEdit.performClick();
        note.textInputNote.setText("Tamper switch replaced.");
        note.buttonSave.performClick();
        // The activity is finished and destroyed right after the save tap, before the server has
        // answered.
        screen.get().finish();
        screen.pause().stop().destroy();
        // The stored text still changes, so the save completes even with the screen gone.
        waitFor(() -> server.notes(ACCOUNT, SERIAL).get(1).text.equals("Tamper switch replaced."), 10000);
        // The extra 300 ms lets the late answer be handled while the test is still running.
        runFor(300);

        // Leaving the notebook while the list refreshes.
        main.openNotebook(SERIAL);
        screen = Robolectric.buildActivity(NotebookActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitForList(screen.get(), 3);
        // The count before the refresh tap lets the wait below see the refresh request arrive
        // after the screen is destroyed.
        int refreshes = server.requests().size();
        screen.get().findViewById(R.id.button_refresh_menu).performClick();
        screen.get().finish();
        screen.pause().stop().destroy();
        waitFor(() -> server.requests().size() > refreshes, 10000);
        runFor(300);
    }

    @Test
    public void notebookSettingsShowTheButtonAndAskForAdminLoginFirst() throws Exception {
        // The token was issued in an earlier run of the app (the System page reads the settings it starts with).
        AppData appData = new AppData(app);
        appData.setServer("localhost");
        // A fresh random serial is set, because no communicator serial has been stored yet in this
        // test.
        appData.setCommunicatorSerial(FlexAssistUtilities.genRandomSerial());
        assertTrue(run(cb -> new CawAsyncTask("4815162342", appData, cb), TaskTypes.IssueCommunicator).isSuccess());
        MainActivity main = launch();
        // connect attaches the controller; the notebook button only becomes visible afterwards.
        connect();
        View button = main.findViewById(com.dormerex.flexassist.R.id.button_notebook);
        waitFor(() -> button.getVisibility() == View.VISIBLE, 10000);

        // The account requires an admin login before the notebook opens.
        button.performClick();
        runFor(300);
        // Without an admin session the tap shows the admin login dialog and starts no activity.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AdminLoginDialogFragment"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With an admin session the notebook of the controller opens.
        assertEquals("successful_login", run(cb -> new CawAsyncTask("admin", "door-4-admin", "", appData, cb), TaskTypes.Login).getMessage());
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotebookActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries the parameters as a parcel under "PARAMS", with the attached
        // controller's serial as item id.
        NotebookParams params = intent.getParcelableExtra("PARAMS");
        assertEquals(controller.getSerial(), params.getItemId());
        assertEquals(appData.getAdminSession(), params.getSession());
    }

    /** Launches the app with the Server setting, a token the server issued and an admin session. */
    private MainActivity signIn() throws Exception {
        // The app is launched first; the token and admin session stored afterwards are read by
        // screens opened later.
        MainActivity main = launch();
        AppData appData = new AppData(app);
        appData.setServer("localhost");
        assertTrue(run(cb -> new CawAsyncTask("4815162342", appData, cb), TaskTypes.IssueCommunicator).isSuccess());
        assertEquals("successful_login", run(cb -> new CawAsyncTask("admin", "door-4-admin", "", appData, cb), TaskTypes.Login).getMessage());
        return main;
    }

    /** The notebook parameters as the app makes them from its settings. */
    private NotebookParams params() {
        AppData appData = new AppData(app);
        // The parameters are built from what AppData holds at the time of the call, so they need
        // signIn to have stored a token and session.
        NotebookParams params = new NotebookParams(appData.getCommunicatorSerial(), appData.getAccountName(),
                appData.getAuthToken(), appData.getServerURL(), appData.getCookie(), appData.getAdminSession());
        // The item id is set to the serial so the parameters address the same notebook as the open
        // screen.
        params.setItemId(SERIAL);
        return params;
    }

    /** Runs one of the app's server tasks and waits for its result. */
    private static TaskResult run(Function<TaskCallback<TaskResult>, CawAsyncTask> task, TaskTypes type) {
        // The callback may come from another thread, so the result is held in an atomic reference
        // and polled for up to 10 seconds.
        AtomicReference<TaskResult> result = new AtomicReference<>();
        task.apply(new TaskCallback<TaskResult>() {
            @Override
            public void onComplete(TaskResult data) {
                result.set(data);
            }
        }).execute(type);
        waitFor(() -> result.get() != null, 10000);
        return result.get();
    }

    /** Opens the controller's notebook as the System page's notebook button does. */
    private static NotebookActivity openNotebook(MainActivity main) {
        // openNotebook only records the started intent under Robolectric, so the activity is built
        // from that intent here.
        main.openNotebook(SERIAL);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(NotebookActivity.class, intent).setup().get();
    }

    /** Waits for the notes list, loaded and drawn with the given number of notes. */
    private static RecyclerView waitForList(NotebookActivity nb, int count) {
        waitFor(() -> {
            NotesFragment notes = (NotesFragment) nb.getSupportFragmentManager().findFragmentByTag("NotesFragment");
            // The list is ready once its fragment is resumed, the progress view is no longer
            // visible and the scroll view is visible.
            return notes != null && notes.isResumed() && notes.progressNotes.getVisibility() != View.VISIBLE
                    && notes.scrollViewNotebook.getVisibility() == View.VISIBLE;
        }, 10000);
        // The list is found again through the fragment tag, because after a refresh or recreation
        // the fragment may be a new one.
        RecyclerView list = nb.getSupportFragmentManager().findFragmentByTag("NotesFragment").getView().findViewById(R.id.recycler_view);
        waitForRows(list, count);
        return list;
    }

    private static void waitForRows(RecyclerView list, int count) {
        // The adapter must have the count with no updates pending, and the last row must have a
        // view holder; with a count of 0 there is no last row, so that part is skipped.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && !list.hasPendingAdapterUpdates()
                && (count == 0 || list.findViewHolderForAdapterPosition(count - 1) != null), 10000);
    }

    private static NoteFragment waitForNote(NotebookActivity nb) {
        waitFor(() -> {
            NoteFragment note = (NoteFragment) nb.getSupportFragmentManager().findFragmentByTag("NoteFragment");
            // The fragment is looked up by tag on each poll, since it can be replaced while
            // waiting.
            return note != null && note.isResumed();
        }, 5000);
        return (NoteFragment) nb.getSupportFragmentManager().findFragmentByTag("NoteFragment");
    }

    private static void waitForResponse(NoteFragment note) {
        waitFor(() -> note.layoutResponse.getVisibility() == View.VISIBLE, 10000);
        // Once the response panel shows, the edit body must be hidden.
        assertEquals(View.GONE, note.layoutEditBody.getVisibility());
    }

    private static String noteText(RecyclerView list, int position) {
        return text(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_note));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Bitmap decode(byte[] jpeg) {
        // The two checks fail with a clear message before decoding when the bytes do not start
        // with the JPEG start-of-image marker 0xFF 0xD8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
