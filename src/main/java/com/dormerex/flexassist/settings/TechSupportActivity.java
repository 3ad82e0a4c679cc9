/*
 * Builds a plain-text support report and lets the user view it, clear the support log, or email
 * the report as an attached file. The report is assembled in a shared builder in a fixed order: a
 * version banner, then the status JSON from an async system-data fetch, then the support log
 * lines, then the app data log. The views are filled and the buttons get their listeners only
 * inside that fetch's callback, so the buttons do nothing until it completes. The fetched system
 * data is kept and reused to fill the email body.
 */
package com.dormerex.flexassist.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.tasks.TaskCallback;
import com.dormerex.flexassist.common.helpers.I18N;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.system.tasks.SystemAsyncTask;
import com.dormerex.flexassist.system.tasks.results.GetSystemDataResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TechSupportActivity extends AppCompatActivity {

    private AppData appData;
    private TextView textViewData;
    private Button btnEmail;
    private Button btnClear;
    /**
     * Stays null until the system-data fetch succeeds; emailTechSupportLog checks it before adding
     * controller details.
     */
    private SystemData systemData;
    /**
     * Holds the whole report; onCreate and the fetch callback append to it, and the email button
     * sends its contents.
     */
    private StringBuilder stringBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tech_support);

        // Must run before setupViews, which reads these view fields.
        findViews();

        // Initialised before the banner line below calls I18N._T.
        I18N.init(getResources());

        // Load the app data
        appData = new AppData(TechSupportActivity.this);

        // Setup the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_close_white);
            actionBar.setTitle("Tech Support");
        }

        // A little mass initialization.
        stringBuilder = new StringBuilder(131072);

        String appVersion;
        try {
            PackageManager pm = getPackageManager();
            // If the package lookup fails, the exception is logged and the version is shown as
            // "?".
            PackageInfo info = pm.getPackageInfo("com.dormerex.flexassist", 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SupportLog.log(e.toString());
            appVersion = "?";
        }

        // Display app name and app version.
        stringBuilder.append("*************************************************************\n\n");
        stringBuilder.append(I18N._T(R.string.tech_support_app_name_and_version, appVersion));
        stringBuilder.append("\n*************************************************************\n\n");

        // The order of operations is not abstract here.
        // This is on purpose so the data is displayed in a certain order.
        new SystemAsyncTask(TechSupportActivity.this, new TaskCallback<GetSystemDataResult>() {
            @Override
            public void onComplete(GetSystemDataResult result) {
                // On failure the status section is skipped, but the separator, support log and app
                // data log are still appended.
                if (result.isSuccess()) {
                    systemData = result.getData();
                    // Display status update data
                    stringBuilder.append("Latest Status Update:").append("\n\n");
                    stringBuilder.append(systemData.getJson());
                }

                // Now get the support log.
                stringBuilder.append("\n\n*************************************************************");
                // Appends the log lines directly into the shared builder.
                SupportLog.getLines(stringBuilder);

                // Display the app data
                stringBuilder.append(appData.getLog());

                // Setup views
                setupViews();
            }
        }).execute(TaskTypes.GetSystemData);
    }

    private void findViews() {
        textViewData = findViewById(R.id.lblData);
        btnEmail = findViewById(R.id.btnEmail);
        btnClear = findViewById(R.id.btnClear);
    }

    private void setupViews() {
        textViewData.setText(stringBuilder.toString());
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the on-screen text and the support log are cleared; the builder keeps the
                // earlier report, so a later email still sends it.
                textViewData.setText(R.string.cleared);
                SupportLog.clear();
            }
        });
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stringBuilder != null) {
                    // getBytes uses the platform default charset.
                    emailTechSupportLog(stringBuilder.toString().getBytes());
                }
            }
        });
    }

    /**
     * Builds an email intent with a dated subject and a body of device details, with the report
     * data attached as a file. Controller details are included only when system data was fetched,
     * and version lines only when that data has them. The file's URI is granted to every app that
     * can handle the chooser. An IOException is logged, and no chooser opens.
     */
    public void emailTechSupportLog(byte[] data) {

        String date = new SimpleDateFormat(getString(R.string.android_short_date_format)).format(new Date());
        String subject = "Flex Assistant Tech Support Log " + date;
        String body = "";

        if (systemData != null) {
            // Include basic systemData info in the body
            body += "Flex II Controller: " + systemData.getSerial() + "\n";
            body += "Controller IP Address: " + systemData.getControllerIpAddress() + "\n\n";

            // Add version info if we have it
            if (systemData.hasVersionInfo()) {
                body += "g2-flexII-core: " + systemData.getVersionCore() + "\n";
                body += "g2-flexII-sys: " + systemData.getVersionSys() + "\n";
                body += "g2-flexII-vpagent: " + systemData.getVersionVpagent() + "\n\n";
            }
        }

        // Include communicator (this device) serial info in the body
        body += "Communicator Serial: " + appData.getCommunicatorSerial() + "\n";

        // Include server info in the body
        body += "Server Address: " + appData.getServer() + "\n";
        body += "Account Name: " + appData.getAccountName() + "\n\n";

        // Setup intents
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);

        try {
            // Attach the tech support log file to the email.
            String filename = "flex-assistant-tech-support-log.txt";

            // The file in internal storage is overwritten on each call, so only the latest report
            // is kept.
            File internalFile = getFileStreamPath(filename);

            try (OutputStream outputStream = new FileOutputStream(internalFile)) {
                outputStream.write(data);
            }

            // The authority string has to match a FileProvider configured for the app, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, "com.dormerex.flexassist", internalFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // Set the data type to email
            selectorIntent.setData(Uri.parse("mailto:"));

            // Add extras
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@vendor.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Set the selector
            emailIntent.setSelector(selectorIntent);

            // Launch the send email intent
            Intent chooserIntent = Intent.createChooser(emailIntent, subject);
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooserIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            // Each resolving package gets an explicit grant for the URI, because the read flag on
            // the inner intent may not reach the app chosen through the chooser.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivity(chooserIntent);
        } catch (IOException ioe) {
            SupportLog.log(ioe);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The close icon set in onCreate sends this home id, which finishes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
