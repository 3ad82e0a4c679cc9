package com.dormerex.flexassist.settings.tasks;

import com.dormerex.cyberlib.async.AbstractAsyncTask;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.SystemData;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.common.helpers.FlexRequestHelper;
import com.dormerex.flexassist.common.helpers.SupportLog;
import com.dormerex.flexassist.settings.tasks.results.ConfigDownloadResult;
import com.dormerex.flexassist.settings.tasks.results.FirmwareDownloadResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor fills only the fields its task uses, and the rest stay null or false.
 * doInBackground runs only the first TaskTypes value it is given, so an instance must be paired
 * with the task type its constructor was built for.
 */
public class CawAsyncTask extends AbstractAsyncTask<TaskTypes, TaskResult> {
    private String issueNumber;
    private FlexRequestHelper requestHelper;
    
    private AppData appData;
    private SystemData systemData;
    
    // Used for firmware download
    private boolean coreNeedsUpdate;
    private boolean sysNeedsUpdate;
    private boolean vpagentNeedsUpdate;
    
    // Used for uploading diagnostics
    private byte[] diagnosticsData;

    // Used for admin and two-factor login
    private String login;
    private String password;
    private String authCode;

    // Used if error message needs to be returned
    private String errorMessage;

    /**
     * The callback is kept here as well as passed to super, because the diagnostics request
     * builder also receives it.
     */
    private IASyncTaskCallback callback;

    // Used to authenticate communicator
    public CawAsyncTask(String issueNumber, AppData appData, IASyncTaskCallback callback) {
        super(callback);
        this.callback = callback;
        this.issueNumber = issueNumber;
        this.appData = appData;
    }

    // Used for firmware download
    public CawAsyncTask(AppData appData, IASyncTaskCallback callback, SystemData systemData,
                        boolean coreNeedsUpdate, boolean sysNeedsUpdate, boolean vpagentNeedsUpdate) {
        super(callback);
        this.callback = callback;
        this.appData = appData;
        this.systemData = systemData;
        this.coreNeedsUpdate = coreNeedsUpdate;
        this.sysNeedsUpdate = sysNeedsUpdate;
        this.vpagentNeedsUpdate = vpagentNeedsUpdate;
    }

    // Used for uploading diagnostics
    public CawAsyncTask(AppData appData, byte[] diagnosticsData, IASyncTaskCallback callback) {
        super(callback);
        this.callback = callback;
        this.appData = appData;
        this.diagnosticsData = diagnosticsData;
    }

    // Used for tasks that only need the app data
    public CawAsyncTask(AppData appData, IASyncTaskCallback callback) {
        super(callback);
        this.callback = callback;
        this.appData = appData;
    }

    // Used for admin login
    public CawAsyncTask(String login, String password, String authCode, AppData appData, IASyncTaskCallback callback) {
        super(callback);
        this.callback = callback;
        this.login = login;
        this.password = password;
        this.authCode = authCode;
        this.appData = appData;
    }

    @Override
    protected TaskResult doInBackground(TaskTypes... tasks) {
        // Grab the first task
        TaskTypes task = tasks[0];
        
        // Validate that the user has all the input
        if (hasInvalidAppData() && task != TaskTypes.UploadDiagnostics) {
            return new TaskResult(false, "Invalid app data values.");
        }

        // Construct request helper
        requestHelper = new FlexRequestHelper(appData);
        
        switch (task) {
            case TestConnection:
                return executeTestConnection();
            case IssueCommunicator:
                return executeIssueCommunicator();
            case ConfigDownload:
                return executeConfigFileDownload();
            case FirmwareDownload:
                return executeFirmwareDownload();
            case CheckFirmware:
                return executeCheckFirmware();
            case UploadDiagnostics:
                return executeUploadDiagnostics();
            case Logout:
                return executeAdminLogout();
            case Login:
                return executeAdminLogin();
            case TwoFactorLogin:
                return executeTwoFactorAdminLogin();
            default:
                return new TaskResult(false, "Invalid command.");
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
    }

    private TaskResult executeTestConnection() {
        try {
            Request request = requestHelper.buildRequest("/CyberAuditWeb/services/flex_assistant/ping",
                    requestHelper.initFormData().build(), TaskTypes.TestConnection);

            // Both limits are 1000 ms here. Upload, logout and login use larger values.
            Response response = requestHelper.processRequest(request, 1000, 1000);

            ResponseBody body = response.body();
            if (body != null) {
                String bodyString = body.string();

                // These are "soft errors" and the HTTP response code can still be 200.
                if (bodyString.contains("account not found")) {
                    return new TaskResult(false, "The account was not found on the server.");
                }

                if (bodyString.contains("missing account name")) {
                    return new TaskResult(false, "The request is missing an account name.");
                }

                String message = FlexAssistUtilities.getResponseMessageString(response.code(),
                        response.message());

                if (!response.isSuccessful()) {
                    SupportLog.log(message);
                }

                return new TaskResult(response.isSuccessful(), message);
            }

            return new TaskResult(false, "Response body was null");
        } catch (IOException ioe) {
            SupportLog.log(ioe);
            return new TaskResult(false, "Failed to execute request: " + ioe.getMessage());
        } catch (UntrustedCertificateException uce) {
            SupportLog.log(uce);
            return new TaskResult(false, "The server's certificate is either untrusted or self-signed. A valid SSL certificate is required.");
        } catch (Exception ex) {
            SupportLog.log(ex);
            return new TaskResult(false, "Something went wrong: " + ex.getMessage());
        }
    }

    /**
     * Executes a request to the server to retrieve an authentication token which
     * allows the Flex Assistant to connect to the server.
     * @return the TaskResult object with success or failure.
     */
    private TaskResult executeIssueCommunicator() {
        if (issueNumber == null) {
            return new TaskResult(false, "Issue number was null.");
        }
        
        try {
            // Build the request with the issue number.
            Request request = requestHelper.buildIssueCommunicatorRequest(
                    "/CyberAuditWeb/services/flex_assistant/issue", issueNumber);
            Response response = requestHelper.processRequest(request, 1000, 1000);

            ResponseBody body = response.body();
            if (body == null) {
                return new TaskResult(false, "Response body was null");
            }

            if (!response.isSuccessful()) {
                // Handle the case where the issue number was not found on the server.
                if (response.message().contains("issue number not found")) {
                    body.close();
                    appData.setAuthToken("");
                    return new TaskResult(false, "The issue number was not found.");
                }

                return new TaskResult(false, "Failed to authenticate your device.\n\n" +
                        "Message: " + response.message() + "\nBody: " + body.string());
            }

            // Placeholder for the token and account name
            String accountName;
            String token;

            // Unpack the response JSON body into token and name.
            JSONObject responsePayload = new JSONObject(body.string());
            // Both keys must be present. Otherwise nothing is stored and the task fails with
            // "invalid format".
            if (responsePayload.has("token") && responsePayload.has("account_name")) {
                // populate the necessary instance variables
                token = responsePayload.getString("token");
                accountName = responsePayload.getString("account_name");

                appData.setAuthToken(token);
                appData.setAccountName(accountName);

                return new TaskResult(true, "Successfully retrieved authentication token.");
            }

            return new TaskResult(false, "Response was invalid format.");
        } catch (UntrustedCertificateException uce) {
            SupportLog.log(uce);
            return new FirmwareDownloadResult(false, "The server's certificate is either untrusted or self-signed. A valid SSL certificate is required.");
        } catch (Exception ex) {
            SupportLog.log(ex);
            return new FirmwareDownloadResult(false, "Failed to execute request: " + ex.getMessage());
        }
    }

    /**
     * Executes a request to the server to retrieve a configuration file for the Flex II system. This
     * only succeeds when communicator authentication has been completed.
     * @return the ConfigDownloadResult object with config data.
     */
    private ConfigDownloadResult executeConfigFileDownload() {
        if (!appData.hasValidAuthToken()) {
            return new ConfigDownloadResult(false, "Authentication token is invalid.");
        }

        try {
            Request request = requestHelper.buildRequest("/CyberAuditWeb/services/flex_assistant/config_toml");

            Response response = requestHelper.processRequest(request, 1000, 1000);

            String responseBody = response.body().string();
            // The Android default charset is UTF-8, so this round trip gives back the same text.
            String sanitizedBody = new String(responseBody.getBytes(), StandardCharsets.UTF_8);

            // Any body containing "Error" counts as a failure whatever the status code, and the
            // body text becomes the message.
            if (sanitizedBody.contains("Error")) {
                return new ConfigDownloadResult(false, response.code(), sanitizedBody, null);
            }

            // Successfully gets the sanitized body after this point.
            return new ConfigDownloadResult(true, response.code(), "Successfully downloaded config file from server.", sanitizedBody.getBytes());
        } catch (IOException ioe) {
            SupportLog.log(ioe);
            return new ConfigDownloadResult(false, "Failed to execute request: " + ioe.getMessage());
        } catch (UntrustedCertificateException uce) {
            SupportLog.log(uce);
            return new ConfigDownloadResult(false, "The server's certificate is either untrusted or self-signed. " +
                    "A valid SSL certificate is required.");
        } catch (Exception ex) {
            SupportLog.log(ex);
            return new ConfigDownloadResult(false, "Failed to download config file: " + ex.getMessage());
        }
    }

    /**
     * Executes a request to download firmware updates for the Flex II system. This can be a
     * long operation depending on how many files and how large the files are.
     * @return the FirmwareDownloadResult object with core, sys, and vpagent firmware data.
     */
    private FirmwareDownloadResult executeFirmwareDownload() {
        byte[] coreUpdatesData;
        byte[] sysUpdatesData;
        byte[] vpagentUpdatesData;

        if (!appData.hasValidAuthToken()) {
            return new FirmwareDownloadResult(false, "Authentication token is invalid.");
        }

        if (systemData == null) {
            return new FirmwareDownloadResult(false, "System data was null.");
        }

        // The result starts as a failure with "No update needed." and becomes a success only after
        // at least one flagged component downloads. With no flags set, the task reports failure.
        FirmwareDownloadResult downloadResult = new FirmwareDownloadResult(false, "No update needed.");

        // Download g2-flexII-core if necessary
        if (coreNeedsUpdate) {
            publishProgress("Downloading g2-flexII-core...");

            // The file name is built from the server's version that CheckFirmware stored. For
            // example, version 3-12 gives "g2-flexII-core_3-12_tgz.tgz.enc".
            coreUpdatesData = downloadFirmware("g2-flexII-core_" + appData.getServerFirmwareCore() + "_tgz.tgz.enc");

            // downloadFirmware returns null on any failure and sets errorMessage. The first failed
            // component ends the task, and data already downloaded for earlier components is
            // discarded.
            if (coreUpdatesData == null) {
                String msg = "Failed to download g2-flexII-core.";
                // errorMessage is set only by downloadFirmware and stays on this instance, so a
                // message from an earlier failed download is still present later.
                if (!(errorMessage == null)) {
                    msg += "\n\nError message: " + errorMessage;
                }
                return new FirmwareDownloadResult(false, msg);
            }

            downloadResult.setCoreFirmware(coreUpdatesData);
            downloadResult.setSuccess(true);
            downloadResult.setMessage("Success!");
        }

        // Download g2-flexII-sys if necessary
        if (sysNeedsUpdate) {
            // Components download in the order core, sys, vpagent.
            publishProgress("Downloading g2-flexII-sys...");

            sysUpdatesData = downloadFirmware("g2-flexII-sys_" + appData.getServerFirmwareSys() + "_tgz.tgz.enc");

            if (sysUpdatesData == null) {
                String msg = "Failed to download g2-flexII-sys.";
                if (!(errorMessage == null)) {
                    msg += "\n\nError message: " + errorMessage;
                }
                return new FirmwareDownloadResult(false, msg);
            }

            downloadResult.setSysFirmware(sysUpdatesData);
            downloadResult.setSuccess(true);
            downloadResult.setMessage("Success!");
        }

        // Download g2-flexII-vpagent if necessary
        if (vpagentNeedsUpdate) {
            publishProgress("Downloading g2-flexII-vpagent...");

            vpagentUpdatesData = downloadFirmware("g2-flexII-vpagent_" + appData.getServerFirmwareVpagent() + "_tgz.tgz.enc");

            if (vpagentUpdatesData == null) {
                String msg = "Failed to download g2-flexII-vpagent.";
                if (!(errorMessage == null)) {
                    msg += "\n\nError message: " + errorMessage;
                }
                return new FirmwareDownloadResult(false, msg);
            }

            downloadResult.setVpagentFirmware(vpagentUpdatesData);
            downloadResult.setSuccess(true);
            downloadResult.setMessage("Success!");
        }

        // If we get here, we have successfully downloaded necessary firmware
        return downloadResult;
    }

    private byte[] downloadFirmware(String filename) {
        byte[] firmwareData;

        try {
            Request request = requestHelper.buildRequest(
                    "/CyberAuditWeb/services/flex_assistant/firmware_download?filename=" + filename);

            Response response = requestHelper.processRequest(request, 1000, 1000);

            // Data loads here.
            firmwareData = response.body().bytes();
        } catch (UntrustedCertificateException uce) {
            SupportLog.log(uce);
            errorMessage = "The server's certificate is either " +
                    "untrusted or self-signed. " + "A valid SSL certificate is required.";
            return null;
        } catch (Exception ex) {
            SupportLog.log(ex);
            errorMessage = "Failed to execute and read response from server.";
            return null;
        }

        return firmwareData;
    }
    
    /**
     * Checks the server for the latest firmware versions and stores them in the app data.
     * @return the TaskResult object with success or failure flag and success or error message.
     */
    private TaskResult executeCheckFirmware() {
        if (!appData.hasValidAuthToken()) {
            return new TaskResult(false, "Authentication token is invalid.");
        }
        
        try {
            // Without a filename parameter, the response from this path is parsed as JSON holding
            // the latest versions.
            Request request = requestHelper.buildRequest("/CyberAuditWeb/services/flex_assistant/firmware_download");

            Response response = requestHelper.processRequest(request, 1000, 1000);

            // The body is read before the status check, so it is consumed either way.
            String responseBody = response.body().string();

            if (!response.isSuccessful()) {
                return new TaskResult(false, "Failed to check firmware.");
            }

            try {
                // Unpack the response JSON body into core, sys, and vpagent versions.
                JSONObject responsePayload = new JSONObject(responseBody);
                // All three keys are required, so the three stored versions are only ever updated
                // together.
                if (responsePayload.has("g2-flexII-sys") &&
                        responsePayload.has("g2-flexII-core") &&
                        responsePayload.has("g2-flexII-vpagent")) {

                    // Populate the version name strings
                    String coreVersion = responsePayload.getString("g2-flexII-core");
                    String sysVersion = responsePayload.getString("g2-flexII-sys");
                    String vpagentVersion = responsePayload.getString("g2-flexII-vpagent");

                    // set the new server firmware versions.
                    appData.setServerFirmwareCore(coreVersion);
                    appData.setServerFirmwareSys(sysVersion);
                    appData.setServerFirmwareVpagent(vpagentVersion);

                    String result = "Successfully updated version(s): \n\n";
                    result += "g2-flexII-core_" + coreVersion + "\n";
                    result += "g2-flexII-sys_" + sysVersion + "\n";
                    result += "g2-flexII-vpagent_" + vpagentVersion + "\n";

                    return new TaskResult(true, result);
                } else {
                    return new TaskResult(false, "Response was an invalid JSON format.");
                }
            } catch (JSONException je) {
                SupportLog.log(je);
                return new TaskResult(false, "Failed to parse JSON object.");
            }
        } catch (UntrustedCertificateException uce) {
            SupportLog.log(uce);
            return new TaskResult(false, "The server's certificate is either untrusted or self-signed. A valid SSL certificate is required.");
        } catch (Exception ex) {
            // This catch logs a fixed hint instead of the exception. The exception message goes
            // only into the result.
            SupportLog.log("Failed to check firmware... (Can you connect with the server in Settings?)");
            return new TaskResult(false, "Failed to check firmware: " + ex.getMessage());
        }
    }

    /**
     * Build and process an upload diagnostics request. The result informs whether
     * the task was a success or failure and the relevant messages.
     * @return the TaskResult object with true if success and false if failure.
     */
    private TaskResult executeUploadDiagnostics() {
        // Exit early if the diagnosticsData was not loaded correctly from the file.
        if (diagnosticsData == null) {
            return new TaskResult(false, "Diagnostics data was not loaded correctly.");
        }

        try {
            // Build the upload diagnostics request.
            Request request = requestHelper.buildUploadDiagnosticsRequest(diagnosticsData, callback);

            // A null request is turned into an exception so the single catch produces the failure
            // result.
            if (request == null) {
                throw new NullPointerException("Failed to build upload diagnostics request...");
            }

            // The diagnostics upload uses 10000 ms limits because it sends file data.
            Response response = requestHelper.processRequest(request, Constants.DIAG_CONNECT_TIMEOUT,
                    Constants.DIAG_READ_TIMEOUT);

            if (!response.isSuccessful()) {
                SupportLog.log(response.code() + ": " + response.message());
                response.close();

                return new TaskResult(false, "Failed to upload diagnostics files. Please contact support if this issue persists.");
            }

            // On success the server's body text becomes the result message.
            return new TaskResult(true, response.body().string());
        } catch (Exception ex) {
            SupportLog.log(ex);
            return new TaskResult(false, "Failed to execute request: " + ex.getMessage());
        }
    }

    /**
     * Executes the admin logout request.
     * @return the TaskResult object with success or failure.
     */
    private TaskResult executeAdminLogout() {
        try {
            // Build and process the logout request
            Request request = requestHelper.buildAdminLogoutRequest();

            if (request == null) {
                throw new NullPointerException("Failed to build admin logout request...");
            }

            Response response = requestHelper.processRequest(request, 5000, 10000);
            // Only the status is used, so the body is released at once.
            response.close();

            if (!response.isSuccessful()) {
                SupportLog.log(response.code() + ": " + response.message());

                return new TaskResult(false, "Failed to admin logout. Please contact support if this issue persists.");
            }

            // This fixed marker string is returned instead of a display message.
            return new TaskResult(true, "successful_logout");
        } catch (Exception ex) {
            SupportLog.log(ex);
            return new TaskResult(false, "Failed to execute request: " + ex.getMessage());
        }
    }

    /**
     * Build and execute a standard admin login request.
     * @return the TaskResult object with success or failure.
     */
    private TaskResult executeAdminLogin() {
        try {
            // Build and process the login request
            Request request = requestHelper.buildAdminLoginRequest(login, password);

            if (request == null) {
                throw new NullPointerException("Failed to build admin login request...");
            }

            // Login uses the longest limits of any task, 20000 and 40000 ms.
            Response response = requestHelper.processRequest(request, 20000, 40000);

            if (!response.isSuccessful()) {
                SupportLog.log(response.code() + ": " + response.message());
                response.close();

                return new TaskResult(false, "Failed to admin login. Please contact support if this issue persists.");
            }

            // Handle login
            String loginResult = handleAdminLoginResponse(response);

            // Send the relevant message unless an error exception is thrown.
            return new TaskResult(true, loginResult);
        } catch (Exception ex) {
            SupportLog.log(ex);
            return new TaskResult(false, "Failed to execute request: " + ex.getMessage());
        }
    }

    /**
     * Handles any response for both regular and two-factor admin login requests.
     * @param response the server's response (HTTP-level)
     * @return the result or error message
     * @throws IOException from the response
     * @throws NullPointerException if the body is null
     */
    private String handleAdminLoginResponse(Response response) throws IOException, NullPointerException {
        // A null body throws here, and the callers' catch-all turns that into a failed result.
        Objects.requireNonNull(response.body(), "Response body returned null.");

        // Only code 200 goes on to read the body. Any higher code returns the server error text,
        // which the callers still wrap in a successful TaskResult.
        if (response.code() > 200) {
            SupportLog.log("Server error " + response.code() + ": " + response.message());

            return "Server error " + response.code() + ": " + response.message();
        }

        // Read server response body
        String responseBody = response.body().string();

        // Login message can contain: adminSessionId, error (String starts with: "ERROR"), or
        // two-factor info (String starts with "Two-Factor:")
        String[] contents = responseBody.split(":");

        // Contents[0] is either: ERROR, Two-Factor, or the adminSessionId
        if (!contents[0].equals("ERROR ") && !(contents[0].equals("Two-Factor"))) {
            SupportLog.log("Successfully logged in to admin session.");

            // Set this app sessions validation data
            appData.setAdminSession(contents[0]);

            // This fixed marker is returned only for a stored session. Every other return is raw
            // response text.
            return "successful_login";
        }

        // If we get here, return an error message.
        SupportLog.log("Failed to login: " + responseBody);
        return responseBody;
    }

    private TaskResult executeTwoFactorAdminLogin() {
        try {
            // Build and process the login request
            Request request = requestHelper.buildTwoFactorAdminLoginRequest(login, password, authCode);

            if (request == null) {
                throw new NullPointerException("Failed to build two factor admin login request...");
            }

            Response response = requestHelper.processRequest(request, 20000, 40000);

            if (!response.isSuccessful()) {
                SupportLog.log(response.code() + ": " + response.message());
                response.close();

                return new TaskResult(false, "Failed to two factor admin login. Please contact support if this issue persists.");
            }

            // Handle login
            String loginResult = handleAdminLoginResponse(response);

            // Send the relevant message unless an error exception is thrown.
            return new TaskResult(true, loginResult);
        } catch (Exception ex) {
            SupportLog.log(ex);
            return new TaskResult(false, "Failed to execute request: " + ex.getMessage());
        }
    }

    /**
     * True when either the server or the communicator serial is an empty string. Only the empty
     * string is checked.
     */
    private boolean hasInvalidAppData() {
        return appData.getServer().equals("") || appData.getCommunicatorSerial().equals("");
    }

}
