package com.dormerex.cyberlib.async;

import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.dormerex.cyberlib.common.Constants;
import com.dormerex.cyberlib.common.SupportLog;
import com.dormerex.cyberlib.common.Util;
import com.dormerex.cyberlib.common.WebUtil;
import com.dormerex.cyberlib.http.RequestHelper;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookParams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Define the AsyncTask implementation for performing notebook actions in the background and
 * posting the result back to the UI thread.
 */
public class NotebookAsyncTask extends AbstractAsyncTask<TaskActionTypes, NotebookTaskResult> {

    private NotebookParams mParams;
    private RequestHelper mRequestHelper;

    public NotebookAsyncTask(NotebookParams params, IASyncTaskCallback listener) {
        super(listener);

        mParams = params;
        mRequestHelper = new RequestHelper(mParams);
    }

    @Override
    protected NotebookTaskResult doInBackground(TaskActionTypes... params) {
        // Only the first action is used. A null action has no type of its own, so it is reported
        // as an invalid GetSettings request.
        TaskActionTypes taskType = params[0];

        if (taskType == null) {
            return getResultForInvalidRequest(TaskActionTypes.GetSettings);
        }

        try {
            SupportLog.log("Attempting to perform notebook task: " + taskType.getKey());
            Request request = buildRequest(taskType);

            // buildRequest returns null when the builder rejects the request.
            if (request == null) {
                return getResultForInvalidRequest(taskType);
            }

            NotebookResult notebookResult = makeRequest(request);
            notebookResult.setType(taskType);
            SupportLog.log("Notebook Result: " + notebookResult.getMessage());
            // SyncErrors.Unknown is used for every outcome of this task. The parsed NotebookResult
            // travels with the task result.
            return new NotebookTaskResult(notebookResult.getType(), notebookResult.hasError(), SyncErrors.Unknown, notebookResult.getErrorMessage(), "", notebookResult);
        } catch (Exception e) {
            SupportLog.log(e);
            return getResultForInvalidRequest(taskType);
        }
    }

    /**
     * Build the request to be made and issue and the request based on the given options.
     *
     * @param taskType The action to be performed.
     * @return The result from the request.
     * @throws Exception If the request could not be built.
     */
    private NotebookTaskResult buildAndMakeRequest(TaskActionTypes taskType) throws Exception {
        SupportLog.log("Attempting to perform notebook task: " + taskType.getKey());
        Request request = buildRequest(taskType);

        if (request != null) {
            NotebookResult notebookResult = makeRequest(request);
            notebookResult.setType(taskType);
            SupportLog.log("Notebook Result: " + notebookResult.getMessage());
            return new NotebookTaskResult(notebookResult.getType(), notebookResult.hasError(), SyncErrors.Unknown, notebookResult.getErrorMessage(), "", notebookResult);
        }

        throw new Exception();
    }

    /**
     * Get a WebResult for an invalid request with a populated error message.
     *
     * @return {@link NotebookTaskResult}
     */
    private NotebookTaskResult getResultForInvalidRequest(TaskActionTypes taskType) {
        // The same message goes into the Error and into the task result, so a caller reading
        // either one sees the same text.
        NotebookResult result = new NotebookResult(taskType);
        result.setError(new Error("Invalid Request", "Failed to load request..."));
        return new NotebookTaskResult(taskType, true, SyncErrors.Unknown, "Failed to load request...", "", result);
    }

    /**
     * Perform the server request and parse through the result.
     *
     * @param request The request to be made.
     * @return The {@link NotebookResult} for the request.
     */
    @VisibleForTesting
    NotebookResult makeRequest(Request request) {

        // The result is created before the call so that failures can record an error on it, and it
        // is always returned.
        NotebookResult result = new NotebookResult(mParams);

        Response response = null;
        try {
            // Make the request to the server.
            response = processRequest(request);

            // Set the returned request parameters and status.
            result.setRequestURL(request.url().toString());
            result.setStatus(response.code());
            result.setMessage(response.message());

            // Set an empty byte array when the response body is empty.
            ResponseBody responseBody = response.body();
            // Only a known length of zero matches. An unknown length is -1 and is left to the
            // normal body read.
            if (responseBody != null && responseBody.contentLength() == 0) {
                result.setBytes(new byte[]{});
            }

            // Determine the content type, so the proper action can be found.
            String contentType = response.header("Content-Type");
            if (contentType == null) {
                contentType = "";
            }

            // A substring match, so "application/json; charset=utf-8" also counts. JSON takes
            // precedence over images. Other types leave the body unparsed.
            result.setIsJson(contentType.contains("application/json"));
            result.setCookies(WebUtil.getCookies(response));

            // Parse out the response.
            byte[] responseBytes = WebUtil.getResponseBodyBytes(response, null);
            if (result.isJson()) {
                result.parseResult(responseBytes);
            } else if (contentType.contains("image")) {
                result.setImage(responseBytes);
            }

        } catch (UntrustedCertificateException e) {
            // Certificate failures get their own title so callers can tell them apart from other
            // request errors.
            SupportLog.log(e);
            result.setError(new Error("Untrusted Certificate", e.getMessage()));
        } catch (Exception e) {
            SupportLog.log(e);
            result.setError(new Error("Request Error", e.getMessage()));
        } finally {
            // The response is closed only after its body has been read, which releases the
            // connection on every path.
            if (response != null) {
                response.close();
            }
        }

        return result;
    }

    /**
     * Build a {@link Request} based on the action that is to be performed.
     *
     * @param taskType The action to be performed.
     * @return The {@link Request} object that encapsulate the request specifics.
     */
    @VisibleForTesting
    Request buildRequest(TaskActionTypes taskType) {

        Map<String, Object> additionalParams = mRequestHelper.initFormDataMap();
        int notebookId = -1;

        if (mParams.getEditNotebook() != null) {
            Notebook notebook = mParams.getEditNotebook();
            additionalParams.put("text", notebook.getNote());
            additionalParams.put("category", notebook.getCategoryId());

            if (notebook.getNotebookId() != -1) {
                notebookId = notebook.getNotebookId();
            }

            // A coordinate of exactly zero is treated as absent and is not sent.
            if (notebook.getLatitude() != null && notebook.getLatitude() != 0) {
                additionalParams.put("latitude", notebook.getLatitude());
            }

            if (notebook.getLongitude() != null && notebook.getLongitude() != 0) {
                additionalParams.put("longitude", notebook.getLongitude());
            }
        }

        if (mParams.shouldDelete()) {
            additionalParams.put("shouldDelete", true);
        }

        if (mParams.getEncodedImgStr() != null) {
            additionalParams.put("photo", mParams.getEncodedImgStr());
            additionalParams.put("photoType", "image/jpeg");
        }

        Request.Builder requestBuilder = mRequestHelper.getRequestBuilderJson(Constants.CAW_NB_SERVICE_ENDPOINT, additionalParams);

        // With an assistant token, the header name changes, and the value is Util.hmac_sha256 of
        // the token bytes used as both arguments, Base64 encoded without line breaks.
        if (mParams.getAuthToken() != null) {
            String headerName = "x-auth-token";
            if (mParams.usingFlashLockAssistantToken()) {
                headerName = "fl-assist-token";
            }
            String authToken = mParams.getAuthToken();
            if (mParams.usingFlashLockAssistantToken()) {
                byte[] authTokenBytes = mParams.getAuthToken().getBytes(StandardCharsets.UTF_8);
                authToken = Base64.encodeToString(Util.hmac_sha256(authTokenBytes, authTokenBytes), Base64.NO_WRAP);
            }
            if (authToken != null) {
                requestBuilder.addHeader(headerName, authToken);
            }
        }

        if (mParams.getCommSerial() != null) {
            requestBuilder.addHeader("x-comm-serial", mParams.getCommSerial());
        }

        if (mParams.getAccount() != null) {
            requestBuilder.addHeader("x-account-name", mParams.getAccount());
        }

        if (mParams.getSession() != null) {
            // The session is sent as a JSESSIONID cookie header.
            String cookie = "JSESSIONID=" + mParams.getSession();
            requestBuilder.addHeader("Cookie", cookie);
        }

        // The action is sent as its numeric value in the "type" header.
        requestBuilder.addHeader("type", String.valueOf(taskType.getValue()));

        if (mParams.getItemId() != null) {
            requestBuilder.addHeader("itemId", mParams.getItemId());
        }

        // Only an edited notebook with a real id adds this header; -1 means none.
        if (notebookId != -1) {
            requestBuilder.addHeader("notebookId", String.valueOf(notebookId));
        }

        // Only IllegalArgumentException is caught here. The null return becomes an invalid-request
        // result in doInBackground.
        try {
            return requestBuilder.build();
        } catch (IllegalArgumentException e) {
            SupportLog.log(e);
        }

        return null;
    }

    /**
     * Issue the request with the connection and read timeouts.
     *
     * @param request The request to be made.
     * @return {@link Response} The response from the server.
     * @throws IOException If the request fails.
     */
    @VisibleForTesting
    Response processRequest(Request request) throws IOException {
        // Connection and read timeouts, as the doc above states; their units are set by
        // RequestHelper.
        return mRequestHelper.processRequest(request, Constants.DEFAULT_CONNECT_TIMEOUT, Constants.DEFAULT_READ_TIMEOUT);
    }
}
