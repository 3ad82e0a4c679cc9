/*
 * Lets the user edit the server address and account choice, test the connection, clear the stored
 * auth token and delete all events. onCreate first loads the event count in the background, and
 * only a successful result calls setupPage, which wires every section and the save button. The
 * fields server, useDefaultAccount and accountName mirror the form and are written to AppData by
 * saveChanges. That runs on save, on home, on Done or Next in either text field, and before a
 * connection test. Network requests run as CawAsyncTask instances whose callbacks drive dialogs,
 * the progress bar and the results panels.
 */
package com.dormerex.flexassist.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.events.tasks.EventsAsyncTask;
import com.dormerex.flexassist.events.tasks.results.GetEventsCountResult;
import com.dormerex.flexassist.settings.tasks.CawAsyncTask;

@SuppressWarnings("FieldCanBeLocal")
public class SettingsActivity extends AppCompatActivity implements TextView.OnEditorActionListener
{
    private EditText serverTextInput;
    private AppData appData;
    private TextInputLayout accountNameInputLayout;
    private EditText accountNameTextInput;
    private Switch useDefaultAccountSwitch;
    private Button testConnectionBtn;
    private Button saveCloseBtn;
    private RelativeLayout testConnectionResults;
    private RelativeLayout testConnectionSection;
    private RelativeLayout clearTokenResults;
    private RelativeLayout clearTokenSection;
    private Button clearTokenBtn;
    private Button btnDeleteAllEvents;
    /**
     * Created by the test connection click and removed by setTestConnectionResults, clearPage or
     * the test's exception callback, so all of them share this one reference.
     */
    private ProgressBar progressBar;
    private TextView textViewNumEvents;
    private TextView textViewDetailsEvents;
    private TextView textViewTestConnectionResults;
    private TextView textViewClearTokenResults;
    private RelativeLayout networkSection;

    /**
     * Null until setupServerInfo reads it from AppData; onOptionsItemSelected relies on that to
     * skip saving before the page is set up.
     */
    String server;
    boolean useDefaultAccount;
    String accountName;
    /**
     * Filled from the count task just before setupPage, which shows it against
     * Constants.MAX_EVENT_COUNT.
     */
    int eventsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        findViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle( "Settings" );

        appData = new AppData( this );

        // The count is loaded before anything is wired, so the events line already has its value
        // when setupPage runs.
        new EventsAsyncTask( this, new TaskCallback<GetEventsCountResult>()
        {
            @Override
            public void onComplete(GetEventsCountResult result)
            {
                // On failure setupPage never runs, so the views keep their layout defaults and no
                // button on the page has a handler.
                if(!result.isSuccess())
                {
                    showErrorDialog( "Error Occurred", result.getMessage(), true );
                    return;
                }

                eventsCount = result.getCount();

                setupPage();
            }
        }).execute ( TaskTypes.GetEventsCount );
    }

    private void findViews()
    {
        // findViews also sets the layout, so it must run before any findViewById in this class.
        setContentView( R.layout.activity_settings );

        textViewNumEvents = findViewById( R.id.num_events_text );
        textViewDetailsEvents = findViewById( R.id.details_events_text );
        btnDeleteAllEvents = findViewById( R.id.delete_all_events_btn );
        networkSection = findViewById( R.id.network_section );
        serverTextInput = findViewById( R.id.server_text_input );
        useDefaultAccountSwitch = findViewById( R.id.default_account_switch );
        accountNameInputLayout = findViewById( R.id.account_name_input_layout );
        accountNameTextInput = findViewById( R.id.account_name_input );
        textViewTestConnectionResults = findViewById( R.id.test_connection_results_text );
        testConnectionResults = findViewById( R.id.test_connection_results );
        testConnectionSection = findViewById( R.id.test_connection_section );
        testConnectionBtn = findViewById( R.id.test_connection_btn );
        textViewClearTokenResults = findViewById( R.id.clear_token_results_text );
        clearTokenResults = findViewById( R.id.clear_token_results );
        clearTokenSection = findViewById( R.id.clear_token_section );
        clearTokenBtn = findViewById( R.id.clear_token_btn );
        saveCloseBtn = findViewById( R.id.save_close_btn );
    }

    public void setupPage()
    {
        setupEventsSection();
        setupServerInfo();
        setupTestConnection();
        setupClearToken();

        // Handles the save and close btn
        saveCloseBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                saveChanges();
                finish();
            }
        } );
    }

    private void setupEventsSection()
    {
        // For example, 12 stored events with a MAX_EVENT_COUNT of 500 would read "Total Events:
        // 12/500".
        String numEventsInit = "Total Events: " + eventsCount + "/" + Constants.MAX_EVENT_COUNT;
        textViewNumEvents.setText( numEventsInit );

        // Handles the delete all events btn
        btnDeleteAllEvents.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                @SuppressLint("InflateParams") View view = LayoutInflater.from( getApplicationContext() ).inflate( R.layout.dialog_delete_all_events, null );

                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder( SettingsActivity.this, R.style.Dialog )
                        .setView( view ) // the view you inflated
                        .setCancelable( false ) // disallow cancel of AlertDialog on click of back button and outside touch
                        .setPositiveButton( "OK", new DialogInterface.OnClickListener()
                        {
                            // The delete task starts only after the user confirms with OK; Cancel
                            // leaves the events as they are.
                            public void onClick( DialogInterface dialog, int id )
                            {
                                /// Delete all events
                                new EventsAsyncTask(SettingsActivity.this, new TaskCallback<TaskResult>()
                                {
                                    @Override
                                    public void onComplete(TaskResult result)
                                    {
                                        if (!result.isSuccess())
                                        {
                                            showErrorDialog("Error Occurred", result.getMessage(), true);
                                            return;
                                        }

                                        // Restarting the activity with its own intent reloads the
                                        // event count, which is only read in onCreate.
                                        finish();
                                        startActivity(getIntent());
                                    }
                                }).execute(TaskTypes.DeleteAllEvents);
                            }
                        } )
                        .setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                // Do nothing. The dialog is dismissed automatically when this is clicked
                            }
                        } )
                        .create();

                alertDialog.show();
            }
        } );
    }

    public void setupServerInfo()
    {
        server = appData.getServer();
        // Because this activity is the editor listener, Done or Next in the server field saves
        // every setting.
        serverTextInput.setOnEditorActionListener( this );

        serverTextInput.setText( server );

        useDefaultAccount = appData.getUseDefaultAccount();

        // Handles the default account switch
        useDefaultAccountSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                // Only the field changes here; the choice reaches AppData at the next saveChanges.
                useDefaultAccount = isChecked;
                accountNameInputLayout.setVisibility( useDefaultAccount ? View.GONE : View.VISIBLE );
            }
        } );
        useDefaultAccountSwitch.setChecked( useDefaultAccount );

        accountName = appData.getAccountName();
        accountNameTextInput.setOnEditorActionListener( this );
        accountNameTextInput.setText( accountName );
        // setChecked calls the listener only when the state actually changes, so the visibility is
        // also set directly for the case where it stays the same.
        accountNameInputLayout.setVisibility( useDefaultAccount ? View.GONE : View.VISIBLE );
    }

    public void setupTestConnection()
    {
        // Handles the test connection btn
        testConnectionBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                try
                {
                    hideKeyboard();
                    testConnectionResults.setVisibility( View.INVISIBLE );
                    // The progress bar is placed in the test connection section next to the
                    // button, and the reference is kept so later callbacks can remove it.
                    progressBar = FlexAssistUtilities.createProgressBar( R.id.test_connection_btn, testConnectionSection, SettingsActivity.this );

                    // Saving first puts the values now in the form into appData before the task is
                    // given appData.
                    saveChanges();

                    new CawAsyncTask( appData, new TaskCallback<TaskResult>()
                    {
                        @Override
                        public void onComplete(TaskResult result)
                        {
                            setTestConnectionResults(result.getMessage());

                            // A successful test while the device still lacks a valid token leads
                            // straight to the issue number prompt.
                            if (result.isSuccess() && !appData.hasValidAuthToken())
                            {
                                showIssueNumberPrompt();
                            }
                        }

                        @Override
                        public void onException(Exception e)
                        {
                            if (e instanceof UntrustedCertificateException)
                            {
                                showAlertDialog( "Failed to connect", "The server's certificate is either untrusted or self-signed. A valid SSL certificate is required." );
                                // clearPage removes the progress bar too, which is why only the
                                // other branch removes it on its own.
                                clearPage();
                            }
                            else
                            {
                                showAlertDialog("Failed to connect", "Error message: " + e.getMessage());
                                FlexAssistUtilities.removeProgressBar(progressBar);
                            }
                        }
                    }).execute( TaskTypes.TestConnection );
                }
                catch (Exception e)
                {
                    // An exception thrown while starting the test is logged and not shown to the
                    // user.
                    SupportLog.log(e);
                }
            }
        } );
    }

    private void setTestConnectionResults(String results)
    {
        // Reached from the task's onComplete, so the bar added on click is removed before the
        // message appears.
        FlexAssistUtilities.removeProgressBar(progressBar);
        testConnectionResults.setVisibility( View.VISIBLE );
        textViewTestConnectionResults.setText(results);

        // A new OK button is added each time results are shown; its handler hides the panel and
        // removes that same button.
        final Button button = FlexAssistUtilities.createOkButton(R.id.test_connection_results_text, testConnectionResults, getApplicationContext());

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hide the results and ok btn
                testConnectionResults.setVisibility( View.GONE );
                FlexAssistUtilities.removeOkButton(button);
            }
        });
    }

    public void setupClearToken()
    {
        // Non-users without an auth token should not see this option
        clearTokenSection.setVisibility( appData.hasValidAuthToken() ? View.VISIBLE : View.GONE );

        // Handles the clear token btn
        clearTokenBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                hideKeyboard();

                @SuppressLint("InflateParams") View view = LayoutInflater.from( getApplicationContext() ).inflate( R.layout.dialog_clear_token, null );

                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder( SettingsActivity.this, R.style.Dialog )
                        .setView( view ) // the view you inflated
                        .setCancelable( false ) // disallow cancel of AlertDialog on click of back button and outside touch
                        .setPositiveButton( "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                // Clearing happens only locally: the token is set to an empty
                                // string in AppData and no request is sent.
                                appData.setAuthToken("");

                                clearTokenResults.setVisibility( View.VISIBLE );

                                // Update results text
                                textViewClearTokenResults.setText( "Your authentication token has been cleared." );

                                // Show the ok button
                                final Button button = FlexAssistUtilities.createOkButton( R.id.clear_token_results_text, clearTokenResults, getApplicationContext() );

                                button.setOnClickListener( new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View v )
                                    {
                                        // Hide the results and ok btn
                                        clearTokenResults.setVisibility( View.GONE );
                                        FlexAssistUtilities.removeOkButton( button );
                                        // The section is hidden once the user acknowledges, since
                                        // there is no token left to clear; a later successful
                                        // issue shows it again.
                                        clearTokenSection.setVisibility( View.GONE );
                                    }
                                } );
                            }
                        } )
                        .setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                // Do nothing. The dialog is dismissed automatically when this is clicked
                            }
                        } )
                        .create();

                alertDialog.show();
            }
        } );
    }

    /**
     * Called from several places, and each call made while a valid token exists also starts a
     * firmware check, so Done, Next and hideKeyboard can each launch one.
     */
    public void saveChanges()
    {
        // Clean up the server address
        String serverUrl   = serverTextInput.getText().toString().trim();
        server = serverUrl;

        // Remove http:// or https://
        if ( server.toLowerCase().startsWith( "http://" ) )
        {
            server = server.substring( 7 );
        }
        else if ( server.toLowerCase().startsWith( "https://" ) )
        {
            server = server.substring( 8 );
        }

        // If there's a slash for some reason, remove it and anything after (possibly account name)
        if ( server.indexOf( '/' ) > 0 )
        {
            server = server.substring( 0, server.indexOf( '/' ) );
        }

        appData.setServer( server );

        appData.setUseDefaultAccount( useDefaultAccount );

        // With the default account on, the typed name is not read, so the account name already
        // stored in AppData stays as it was.
        if ( !useDefaultAccount )
        {
            accountName = accountNameTextInput.getText().toString().trim();
            appData.setAccountName( accountName );
        }

        // If we have a valid auth token, check the firmware against the server when saving settings
        if ( appData.hasValidAuthToken() )
            checkFirmware();
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Returns true without adding items, so this activity creates no menu entries of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if ( item.getItemId() == android.R.id.home )
        {
            // Save any changes made to this point. Until setupPage has filled the fields (server
            // is still null), there is nothing to save.
            if ( server != null )
                saveChanges();

            finish();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
    {
        // Both Done and Next save; returning false lets the text view still run its default
        // action, such as closing the keyboard for Done.
        if ( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT )
        {
            saveChanges();
        }

        return false;
    }

    private void checkFirmware()
    {
        // The guard covers a call made before onCreate has created appData.
        if ( appData == null )
        {
            SupportLog.log( "Failed to check firmware, app data was null..." );
            return;
        }

        // Ask the server if their is a new firmware available
        new CawAsyncTask( appData, new TaskCallback<TaskResult>()
        {
            @Override
            public void onComplete(TaskResult result)
            {
                if (result.isSuccess())
                    SupportLog.log( "Updated firmware from server: " + result.getMessage() );
                else
                    SupportLog.log( "Failed to check firmware: " + result.getMessage() );
            }

            @Override
            public void onException(Exception e)
            {
                SupportLog.log( e );
            }
        }).execute( TaskTypes.CheckFirmware );
    }

    public void showErrorDialog ( String title, String message, boolean isCancelable )
    {
        try
        {

            // Uses the framework AlertDialog with no style, unlike the androidx dialogs with
            // R.style.Dialog used elsewhere in this class.
            android.app.AlertDialog.Builder bldr = new android.app.AlertDialog.Builder( this );
            bldr.setTitle( title ).setMessage( message ).setCancelable( isCancelable )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int which )
                        {
                        }
                    } );
            bldr.create().show();
        }
        catch ( NullPointerException e )
        {
            // A NullPointerException while building or showing the dialog is only logged, so the
            // error message is then not shown.
            SupportLog.log( e );
        }
    }

    public void showIssueNumberPrompt()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder( this, R.style.Dialog );
		LayoutInflater inflater = getLayoutInflater();
		@SuppressLint("InflateParams") final View inflated = inflater.inflate( R.layout.dialog_issue_number, null );

		dialog
                .setView( inflated )
                .setPositiveButton( "Issue", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialogInterface, int i )
			{
				EditText editText = inflated.findViewById( R.id.issue_number );
				String issueNumberText = editText.getText().toString();

				// An empty entry sends no request; the page is reset and the user is asked to
				// supply a number.
				if ( issueNumberText.equals( "" ) )
				{
					showAlertDialog( "Invalid Issue Number.", "Please provide an issue number." );
					clearPage();
					return;
				}

				// Issue this device as a replacement
				new CawAsyncTask( issueNumberText, appData, new TaskCallback<TaskResult>()
				{
					@Override
					public void onComplete(TaskResult result)
					{

						if (result.isSuccess())
						{
							showAlertDialog( "Success!", "This device has now been authenticated. Please perform your action again." );
							// The device now holds a token, so the clear token option is shown
							// again.
							clearTokenSection.setVisibility( View.VISIBLE );
						}
						else
						{
							showAlertDialog( "Failed to issue communicator", "The issue number ID provided was not found on the server.\n\nError message: " + result.getMessage() );
						}

						// Resets the keyboard, progress bar and results panels whether or not
						// issuing succeeded.
						clearPage();
					}

					@Override
					public void onException(Exception e)
					{

						// A certificate failure gets its own message and resets the page; any
						// other exception only shows its message.
						if ( e instanceof UntrustedCertificateException)
						{
							showAlertDialog( "Failed to issue communicator", "The server's certificate is either untrusted or self-signed. A valid SSL certificate is required." );
							clearPage();
						}
						else
							showAlertDialog("Failed to issue communicator", "Error message: " + e.getMessage());
					}
				}).execute( TaskTypes.IssueCommunicator );

			}
		} ).setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialogInterface, int i )
			{
				clearPage();
			}
		} );

		// Not cancelable, so the prompt closes only through its Issue or Cancel buttons.
		dialog.setCancelable( false );
		dialog.show();
	}

	private void showAlertDialog( String title, String message )
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder( SettingsActivity.this, R.style.Dialog );

		bldr.setTitle( title ).setMessage( message ).setCancelable( true ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				// Do nothing. The dialog is dismissed automatically when this is clicked
			}
		} );

		bldr.create().show();
	}

	/**
	 * Returns the page to its idle look after a dialog or task ends; removeProgressBar is given
	 * whatever bar the last connection test created.
	 */
	private void clearPage()
	{
		hideKeyboard();
        FlexAssistUtilities.removeProgressBar(progressBar);
		testConnectionResults.setVisibility( View.GONE );
		clearTokenResults.setVisibility( View.GONE );
	}

	private void hideKeyboard()
	{
		// Firing Done on each field goes through onEditorAction, so besides closing the keyboard
		// this also calls saveChanges once per field.
		serverTextInput.onEditorAction(EditorInfo.IME_ACTION_DONE) ;
		accountNameTextInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

}
