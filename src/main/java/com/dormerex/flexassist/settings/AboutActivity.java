/*
 * Shows an about screen with the app's version text, the installed package versions and two serial
 * numbers. onCreate makes sure a communicator serial is stored, then starts a system data task.
 * Its callback sets up the action bar and static text first. Only when the task succeeds does it
 * store the returned SystemData in a field and fill the version views from it.
 */
package com.dormerex.flexassist.settings;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.system.tasks.SystemAsyncTask;
import com.dormerex.flexassist.system.tasks.results.GetSystemDataResult;

/**
 *  AboutActivity contains support information.
 *
 */
public class AboutActivity extends AppCompatActivity
{
    /**
     * Kept as a field so setupVersionViews can read the communicator serial that onCreate made
     * sure is stored.
     */
    private AppData appData;
    /**
     * Stays null until the system data task succeeds; setupVersionViews is only called after this
     * is assigned.
     */
    private SystemData systemData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Get App data
        appData = new AppData( this );

        // Check for previously saved Communicator Serial, if it does not exist, create one and save it.
        String communicatorSerial = appData.getCommunicatorSerial();

        // An empty stored serial means none was ever generated, so one is created here once and
        // reused on later visits.
        if(communicatorSerial.equals(""))
        {
            communicatorSerial = FlexAssistUtilities.genRandomSerial();
            appData.setCommunicatorSerial(communicatorSerial);
        }

        // The task result arrives in onComplete; everything after this call in onCreate runs
        // before the views are filled.
        new SystemAsyncTask(this, new TaskCallback<GetSystemDataResult>()
        {
            @Override
            public void onComplete(GetSystemDataResult result)
            {
                setupViews();

                // On failure the package version view is left untouched and only a log entry is
                // written.
                if (!result.isSuccess())
                {
                    SupportLog.log("Failed to retrieve system data in AboutActivity.");
                    return;
                }

                systemData = result.getData();
                setupVersionViews();
            }
        }).execute( TaskTypes.GetSystemData );
    }

    private void setupViews()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_close_white);
        actionBar.setTitle("About");

        TextView textView = findViewById(R.id.about_version_text);

        textView.setText(TextUtils.concat(FlexAssistUtilities.createDetailsText("Android Version: ", "flexand-1.1.2"), "\n",
                FlexAssistUtilities.createDetailsText(getString(R.string.app_copyright))));
    }

    private void setupVersionViews()
    {
        TextView textView = findViewById( R.id.package_version_text );

        // Built before the branch because both branches show the communicator and controller
        // serials; version lines are only put in front when present.
        SpannableStringBuilder serial = FlexAssistUtilities.createDetailsText("Controller serial: ", systemData.getSerial());
        SpannableStringBuilder communicatorSerial = FlexAssistUtilities.createDetailsText("Communicator serial: ", appData.getCommunicatorSerial());

        if (systemData.hasVersionInfo())
        {
            CharSequence coreVersion = FlexAssistUtilities.createDetailsText("g2-flexII-core: ", systemData.getVersionCore());
            CharSequence sysVersion = FlexAssistUtilities.createDetailsText("g2-flexII-sys: ", systemData.getVersionSys());
            CharSequence vpagentVersion = FlexAssistUtilities.createDetailsText("g2-flexII-vpagent: ", systemData.getVersionVpagent());

            textView.setText(TextUtils.concat(coreVersion, sysVersion, vpagentVersion, "\n", communicatorSerial, serial));
        }
        else
        {
            textView.setText(TextUtils.concat(communicatorSerial, serial));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button was given a close icon, so pressing it just finishes the activity.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
