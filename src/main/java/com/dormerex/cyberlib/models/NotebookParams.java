/*
 * Bundles the credentials, server address and cookie for notebook calls with the action to
 * perform: the item, action type, entry being edited, delete flag and an encoded image. It is
 * handed to request helpers and passed between Android components. As an IRequestDataRepository it
 * always reports HTTPS and hands out a new default OkHttp builder on each call. Parceling writes
 * and reads all twelve fields in one fixed order.
 */
package com.dormerex.cyberlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.cyberlib.http.HttpProtocol;
import com.dormerex.cyberlib.http.IRequestDataRepository;

import okhttp3.OkHttpClient;

public class NotebookParams implements IRequestDataRepository, Parcelable {

    private String commSerial;
    private String account;
    private String authToken;
    private String serverUrl;
    private String cookie;
    private String session;
    private boolean usingFlashLockAssistantToken;
    private String itemId;
    private TaskActionTypes type;
    private Notebook editNotebook;
    private boolean shouldDelete;
    private String encodedImgStr;

    public NotebookParams(String commSerial, String account, String authToken,
                          String serverUrl, String cookie, String session) {
        // Only connection data is set here. itemId, type, editNotebook and encodedImgStr stay null
        // until their setters run, and both flags start false.
        this.commSerial = commSerial;
        this.account = account;
        this.authToken = authToken;
        this.serverUrl = serverUrl;
        this.cookie = cookie;
        this.session = session;

        shouldDelete = false;
        usingFlashLockAssistantToken = false;
    }

    protected NotebookParams(Parcel in) {
        commSerial = in.readString();
        account = in.readString();
        authToken = in.readString();
        serverUrl = in.readString();
        cookie = in.readString();
        session = in.readString();
        // A boolean arrives as 1 for true, and any other int reads as false.
        usingFlashLockAssistantToken = in.readInt() == 1;
        itemId = in.readString();
        // Uses Notebook's class loader so the nested Notebook class can be resolved while
        // unparceling. A null written by writeParcelable comes back as null.
        editNotebook = in.readParcelable(Notebook.class.getClassLoader());
        shouldDelete = in.readInt() == 1;
        // The action type is cast back from the Serializable that writeToParcel wrote, so it comes
        // back null when no type was set.
        type = (TaskActionTypes) in.readSerializable();
        encodedImgStr = in.readString();
    }

    public static final Creator<NotebookParams> CREATOR = new Creator<NotebookParams>() {
        @Override
        public NotebookParams createFromParcel(Parcel in) {
            return new NotebookParams(in);
        }

        @Override
        public NotebookParams[] newArray(int size) {
            return new NotebookParams[size];
        }
    };

    public String getCommSerial() {
        return commSerial;
    }

    public void setCommSerial(String commSerial) {
        this.commSerial = commSerial;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getServerURL() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public HttpProtocol getServerProtocol() {
        // Fixed to HTTPS whatever serverUrl holds. BaseRequestHelper puts this in front of the
        // host when building URLs.
        return HttpProtocol.HTTPS;
    }

    @Override
    public OkHttpClient.Builder newHttpClientBuilder() {
        // Building a default client and calling newBuilder yields an independent builder each
        // time, so timeouts a helper sets on it do not affect later calls.
        return new OkHttpClient.Builder().build().newBuilder();
    }

    @Override
    public String getCookie() {
        // BaseRequestHelper reads this once at construction, so calling setCookie afterwards does
        // not change helpers already built.
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public boolean usingFlashLockAssistantToken() {
        return usingFlashLockAssistantToken;
    }

    public void setUsingFlashLockAssistantToken(Boolean usingFlashLockAssistantToken) {
        // Takes a boxed Boolean, so null throws NullPointerException on unboxing into the
        // primitive field.
        this.usingFlashLockAssistantToken = usingFlashLockAssistantToken;
    }

    public TaskActionTypes getType() {
        return type;
    }

    public void setType(TaskActionTypes type) {
        this.type = type;
    }

    public Notebook getEditNotebook() {
        return editNotebook;
    }

    public void setEditNotebook(Notebook editNotebook) {
        this.editNotebook = editNotebook;
    }

    public boolean shouldDelete() {
        return shouldDelete;
    }

    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }

    public String getEncodedImgStr() {
        return encodedImgStr;
    }

    public void setEncodedImgStr(String encodedImgStr) {
        this.encodedImgStr = encodedImgStr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(commSerial);
        dest.writeString(account);
        dest.writeString(authToken);
        dest.writeString(serverUrl);
        dest.writeString(cookie);
        dest.writeString(session);
        // Booleans are written as 1 or 0 to match the == 1 test on read.
        dest.writeInt(usingFlashLockAssistantToken ? 1 : 0);
        dest.writeString(itemId);
        // Must stay between itemId and shouldDelete, where the Parcel constructor expects it.
        dest.writeParcelable(editNotebook, flags);
        dest.writeInt(shouldDelete ? 1 : 0);
        dest.writeSerializable(type);
        dest.writeString(encodedImgStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
