/*
 * Stores the app's settings and session values in one private SharedPreferences file, and passes
 * some of them to the HTTP layer through IRequestDataRepository. Each getter reads its key, and
 * each setter writes through putString or putBool, which stage the change on an editor and call
 * apply(). A string key that is missing reads back as an empty string, which hasValidAuthToken and
 * isNewUser treat as unset. The request layer gets the stored server as its URL, the auth token as
 * its cookie, HTTPS as its protocol, and a builder made from the static shared client.
 */
package com.dormerex.flexassist.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormerex.cyberlib.http.HttpProtocol;
import com.dormerex.cyberlib.http.IRequestDataRepository;

import okhttp3.OkHttpClient;

public class AppData implements IRequestDataRepository
{
    /**
     * One client for the whole process; every AppData instance, and every builder from
     * newHttpClientBuilder, starts from it.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder().build();

    private final SharedPreferences sharedPreferences;

    /**
     * Preference key names, set once in the constructor; renaming one leaves values already stored
     * under the old key unreachable.
     */
    private final String server;
    private final String authToken;
    private final String useDefaultAccount;
    private final String accountName;
    private final String debugLoggingMode;
    private final String communicatorSerial;
    private final String controllerSerial;
    private final String log;
    private final String adminSession;
    private final String serverFirmwareCore;
    private final String serverFirmwareSys;
    private final String serverFirmwareVpagent;

    public AppData(Context context)
    {
        server = "SERVER";
        authToken = "AUTH_TOKEN";
        useDefaultAccount = "USE_DEFAULT_ACCOUNT";
        accountName = "ACCOUNT_NAME";
        debugLoggingMode = "DEBUG_LOGGING_MODE";
        communicatorSerial = "COMMUNICATOR_SERIAL";
        controllerSerial = "CONTROLLER_SERIAL";
        log = "LOG";
        adminSession = "ADMIN_SESSION";
        serverFirmwareCore = "SERVER_FIRMWARE_CORE";
        serverFirmwareSys = "SERVER_FIRMWARE_SYS";
        serverFirmwareVpagent = "SERVER_FIRMWARE_VPAGENT";

        // The file name is built from the runtime class name, so a subclass would read and write a
        // separate file.
        sharedPreferences = context.getSharedPreferences(this.getClass().getName() + ".defaultappData", Context.MODE_PRIVATE);
    }

    public boolean hasValidAuthToken()
    {
        return !getAuthToken().equals("");
    }

    /**
     * True only when no auth token is stored and no controller serial has been saved either.
     */
    public boolean isNewUser()
    {
        return !hasValidAuthToken() && getControllerSerial().equals("");
    }

    public String getServer()
    {
        return sharedPreferences.getString(server, "");
    }
    public void setServer(String value)
    {
        putString(server, value);
    }

    public String getAuthToken()
    {
        return sharedPreferences.getString(authToken, "");
    }
    public void setAuthToken(String value)
    {
        putString(authToken, value);
    }

    public boolean getUseDefaultAccount()
    {
        // A missing key is first written as false. apply() updates the in-memory map at once, so
        // the read below returns false and the default of true is never used.
        if (!sharedPreferences.contains(useDefaultAccount)) {
            setUseDefaultAccount(false);
        }
        return sharedPreferences.getBoolean(useDefaultAccount, true);
    }
    public void setUseDefaultAccount(boolean value) { putBool(useDefaultAccount, value); }

    public String getAccountName()
    {
        return sharedPreferences.getString(accountName, "");
    }
    public void setAccountName(String value)
    {
        putString(accountName, value);
    }

    public boolean getDebugLoggingMode()
    {
        // Same pattern as getUseDefaultAccount: the first read stores false and returns it.
        if (!sharedPreferences.contains(debugLoggingMode)) {
            setDebugLoggingMode(false);
        }
        return sharedPreferences.getBoolean(debugLoggingMode, false);
    }
    public void setDebugLoggingMode(boolean value) {
        putBool(debugLoggingMode, value);
    }

    public String getCommunicatorSerial()
    {
        return sharedPreferences.getString(communicatorSerial, "");
    }
    public void setCommunicatorSerial(String value) {
        putString(communicatorSerial, value);
    }

    public String getControllerSerial()
    {
        return sharedPreferences.getString(controllerSerial, "");
    }
    public void setControllerSerial(String value)
    {
        putString(controllerSerial, value);
    }

    public String getLog() { return sharedPreferences.getString(log, ""); }
    /**
     * Read-modify-write append: the new text is joined to the whole stored log with no separator,
     * so callers must add their own line breaks.
     */
    public void log(String value)
    {
        putString(log, getLog() + value);
    }

    public String getAdminSession() { return sharedPreferences.getString(adminSession, ""); }
    public void setAdminSession(String value)
    {
        putString(adminSession, value);
    }

    public String getServerFirmwareCore() { return sharedPreferences.getString(serverFirmwareCore, ""); }
    public void setServerFirmwareCore(String value)
    {
        putString(serverFirmwareCore, value);
    }

    public String getServerFirmwareSys() { return sharedPreferences.getString(serverFirmwareSys, ""); }
    public void setServerFirmwareSys(String value)
    {
        putString(serverFirmwareSys, value);
    }

    public String getServerFirmwareVpagent() { return sharedPreferences.getString(serverFirmwareVpagent, ""); }
    public void setServerFirmwareVpagent(String value)
    {
        putString(serverFirmwareVpagent, value);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background without
     * reporting failures.
     */
    private void putString(String key, String value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void putInt(String key, int value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void putBool(String key, boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public String getServerURL() {
        return getServer();
    }

    @Override
    public String getCookie() {
        return getAuthToken();
    }

    @Override
    public HttpProtocol getServerProtocol() {
        // Fixed to HTTPS, whatever the stored server string holds.
        return HttpProtocol.HTTPS;
    }

    /**
     * newBuilder() copies the shared client's settings and shares its connection pool and
     * dispatcher, so changes made to the builder leave httpClient unchanged.
     */
    @Override
    public OkHttpClient.Builder newHttpClientBuilder() {
        return httpClient.newBuilder();
    }
}
