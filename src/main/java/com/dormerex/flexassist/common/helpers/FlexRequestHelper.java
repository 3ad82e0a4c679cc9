/*
 * Builds OkHttp requests for the server from values held in AppData. The other buildRequest
 * overloads and the issue variant all end in the three-argument buildRequest, which joins
 * protocol, host and path and adds serial, account, optional cookie, issue and auth-token headers
 * chosen by task type. Host and cookie are read once at construction, and the issue number
 * persists in a field, so an instance carries state between calls. The admin builders target a
 * fixed admin endpoint and reread the address on every call, and the diagnostics builder uploads a
 * zipped buffer with progress reporting.
 */
package com.dormerex.flexassist.common.helpers;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.http.BaseRequestHelper;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.data.enums.TaskTypes;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

// Helper class for creating requests to send to the server

public class FlexRequestHelper extends BaseRequestHelper {
    private AppData appData;
    private String hostName;
    /**
     * Captured at construction; when it is null, requests go out without a Cookie header.
     */
    private String cookie;
    /**
     * Written only by buildIssueCommunicatorRequest and read only for IssueCommunicator requests;
     * the value stays on the instance after that call returns.
     */
    private String issueNumber;

    public FlexRequestHelper(AppData appData) {
        super(appData);

        this.appData = appData;
        // A helper created before the server address or cookie changes in AppData keeps the old
        // values, because only the admin builders reread the address.
        this.hostName = this.appData.getServerURL();
        this.cookie = this.appData.getCookie();
    }

    /**
     * Posts an empty form body with a null task type, so the full account name header is always
     * sent.
     */
    public Request buildRequest(String path) {
        return buildRequest(path, initFormData().build());
    }

    @Override
    public Request buildRequest(String path, RequestBody formData) {
        return buildRequest(path, formData, null);
    }

    /**
     * The issue number is passed through the shared field rather than as a parameter, so it must
     * be stored before the three-argument build reads it.
     */
    public Request buildIssueCommunicatorRequest(String path, String issueNumber) {
        this.issueNumber = issueNumber;
        return buildRequest(path, initFormData().build(), TaskTypes.IssueCommunicator);
    }

    public Request buildRequest(String path,
                                @Nullable RequestBody formData,
                                @Nullable TaskTypes taskType) {
        // The protocol comes from the request repository here, while the admin builders take it
        // from AppData; path is appended with no separator added.
        String serverUrl = mRequestDataRepository.getServerProtocol() + hostName;

        try {
            // The URL is only checked here. hostName keeps its port and path, so later calls on
            // this instance build the same address.
            new URL(serverUrl);
        } catch (MalformedURLException ex) {
            // A malformed address is only logged and building continues, and OkHttp's
            // Request.Builder.url throws IllegalArgumentException for a string it cannot parse as
            // an HTTP URL.
            SupportLog.log(ex);
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(serverUrl + path)
                .post(formData);

        if (cookie != null) {
            requestBuilder.addHeader("Cookie", cookie);
        }

        requestBuilder.addHeader("x-flex-serial", appData.getControllerSerial());
        requestBuilder.addHeader("x-link-serial", appData.getCommunicatorSerial());

        // Example: with the default account in use, a TestConnection request gets an empty
        // x-account-name, while a null or any other task type still gets the stored name.
        if (taskType == TaskTypes.TestConnection || taskType == TaskTypes.IssueCommunicator) {
            // Only add account name if default account is not being used
            requestBuilder.addHeader(
                    "x-account-name",
                    appData.getUseDefaultAccount() ? "" : appData.getAccountName()
            );
        } else {
            // Else always add account name
            requestBuilder.addHeader("x-account-name", appData.getAccountName());
        }

        if (taskType == TaskTypes.IssueCommunicator) {
            // An empty issue number makes the whole method return null, so callers of
            // buildIssueCommunicatorRequest must handle a null Request.
            if (issueNumber.equals("")) {
                SupportLog.log("Failed to build IssueCommunicator request: issue number value is missing");
                return null;
            }

            requestBuilder.addHeader("x-issue-number", issueNumber);
        }

        // The token header is added only when AppData reports the stored token as valid; otherwise
        // the request goes out without it.
        if (appData.hasValidAuthToken()) {
            requestBuilder.addHeader("x-auth-token", appData.getAuthToken());
        }

        return requestBuilder.build();
    }

    /**
     * Wraps the zipped bytes as an octet-stream body whose upload progress is forwarded to the
     * callback, and sends it as a PUT; any exception during building is logged and yields null.
     */
    public Request buildUploadDiagnosticsRequest(byte[] zippedLogBuffer, IASyncTaskCallback callback) {
        Request.Builder requestBuilder = new Request.Builder();

        RequestBody formData;

        try {
            formData = ProgressHelper.withProgress(
                    RequestBody.create(
                            MediaType.parse("application/octet-stream"), zippedLogBuffer
                    ),
                    new ProgressUIListener() {
                        @Override
                        public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                            // Progress is reported out of a fixed total of 100, and the cast
                            // truncates: a percent of 0.375 becomes 37.
                            callback.progressUpdate((int) (percent * 100), 100);
                        }
                    }
            );

            requestBuilder.url("https://diagnostics.example/upload/");
            requestBuilder.addHeader("serial", appData.getControllerSerial());
            requestBuilder.addHeader("auth-token", "YOUR_AUTH_TOKEN");
            requestBuilder.put(formData);

            return requestBuilder.build();
        } catch (Exception ex){
            SupportLog.log(ex);
            return null;
        }
    }

    /**
     * No body is set, so OkHttp sends a GET; the admin session id is sent as the JSESSIONID cookie
     * and the logout code as a header.
     */
    public Request buildAdminLogoutRequest() {
        String hostName = appData.getServerURL();
        String serverUrl = appData.getServerProtocol() + hostName;

        Request.Builder requestBuilder = new Request.Builder()
                .url(serverUrl + "/CyberAuditWeb/mobile/LockAdmin.act");

        requestBuilder.addHeader("Cookie", "JSESSIONID=" + appData.getAdminSession());
        requestBuilder.addHeader("lock_request", Constants.CAW_ADMIN_LOG_OUT);

        return requestBuilder.build();
    }

    /**
     * Credentials, account and request code travel as a JSON object posted to the admin endpoint,
     * with the communicator serial in the token header.
     */
    public Request buildAdminLoginRequest(String adminUserName, String adminPassword) {
        Map<String, Object> jsonMap = initFormDataMap();
        jsonMap.put("login", adminUserName);
        jsonMap.put("pw", adminPassword);
        jsonMap.put("account", appData.getAccountName());
        jsonMap.put("lock_request", Constants.CAW_ADMIN_AUTHENTICATE_USER);

        // Gson serializes the map through the raw HashMap type, writing each entry as a JSON
        // field.
        String json = new Gson().toJson(jsonMap, new TypeToken<HashMap>(){}.getType());
        RequestBody formData = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        String hostName = appData.getServerURL();
        String serverUrl = appData.getServerProtocol() + hostName;

        Request.Builder requestBuilder = new Request.Builder()
                .url(serverUrl + "/CyberAuditWeb/mobile/LockAdmin.act")
                .post(formData);

        requestBuilder.addHeader("Content-Type", "image/jpeg");
        requestBuilder.addHeader("token", appData.getCommunicatorSerial());

        return requestBuilder.build();
    }

    /**
     * Same request as the plain admin login, but it carries a different request code and sends the
     * one-time code in an OTP header.
     */
    public Request buildTwoFactorAdminLoginRequest(String adminUserName, String adminPassword, String otp) {
        Map<String, Object> jsonMap = initFormDataMap();
        jsonMap.put("login", adminUserName);
        jsonMap.put("pw", adminPassword);
        jsonMap.put("account", appData.getAccountName());
        jsonMap.put("lock_request", Constants.CAW_ADMIN_AUTHENTICATE_TWO_FACTOR);

        String json = new Gson().toJson(jsonMap, new TypeToken<HashMap>(){}.getType());
        RequestBody formData = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        String hostName = appData.getServerURL();
        String serverUrl = appData.getServerProtocol() + hostName;

        Request.Builder requestBuilder = new Request.Builder()
                .url(serverUrl + "/CyberAuditWeb/mobile/LockAdmin.act")
                .post(formData);

        requestBuilder.addHeader("Content-Type", "image/jpeg");
        requestBuilder.addHeader("token", appData.getCommunicatorSerial());
        requestBuilder.addHeader("OTP", otp);

        return requestBuilder.build();
    }

    /**
     * Each of these factories returns a new, empty builder, so fields added for one request never
     * carry over into the next.
     */
    @Override
    public FormBody.Builder initFormData() {
        return new FormBody.Builder();
    }

    @Override
    public MultipartBody.Builder initFormDataMultipart() {
        return new MultipartBody.Builder();
    }

    @Override
    public Map<String, Object> initFormDataMap() { return new HashMap<String, Object>(); }
}
