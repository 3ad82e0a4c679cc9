package com.dormerex.flexassist.logic;

import android.content.Intent;
import android.os.Bundle;

import com.dormerex.cyberlib.activities.BaseActivity;
import com.dormerex.cyberlib.common.SupportLog;
import com.dormerex.cyberlib.models.CyberAuditUrl;
import com.dormerex.flexassist.MainActivity;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.data.AppData;

import java.net.MalformedURLException;

/**
 * IssuePortableLinkActivity is the activity that handles any links passed to the app on the link scheme,
 * and forwards the issue number from the link to MainActivity.
 */
public class IssuePortableLinkActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String issueNum = null;
        Intent intent = getIntent();
        String action = intent.getAction();

        // Get pertinent information from link
        if (Intent.ACTION_VIEW.equals(action))
        {
            String intentData = intent.getDataString();

            try
            {
                CyberAuditUrl cyberAuditUrl = new CyberAuditUrl(intentData);

                if (cyberAuditUrl.isValid())
                {
                    AppData appData = new AppData(this);
                    appData.setServer(cyberAuditUrl.getHostName());
                    appData.setAccountName(cyberAuditUrl.getAccount());

                    issueNum = cyberAuditUrl.getIssueNum();
                }
                else
                {
                    throw new MalformedURLException("URL was not valid.");
                }
            }
            catch (NullPointerException | MalformedURLException e)
            {
                SupportLog.log("Unable to get passed data: \n" + e.getMessage());
            }
        }

        Intent issueNumberActivityIntent = new Intent(this, MainActivity.class);
        issueNumberActivityIntent.putExtra(Constants.TAG_ISSUE_NUMBER, issueNum);
        startActivity(issueNumberActivityIntent);

        // We want to close this activity, as it is simply a quick click-through to MainActivity.
        finish();
    }
}
