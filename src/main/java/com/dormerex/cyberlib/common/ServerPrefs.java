/*
 * Keeps app settings in two stores. Simple strings such as the app version, communicator serial
 * and selected server go to a private plain SharedPreferences file. The server list, which
 * includes tokens, goes to an EncryptedSharedPreferences file whose keys and values are encrypted
 * under an AES-256-GCM master key from MasterKeys. That list is stored as a count under
 * SERVER_DATA_size plus one JSON object per index, and getCurrentServer joins the two stores by
 * matching the saved selection against each server's address.
 */
package com.dormerex.cyberlib.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.dormerex.cyberlib.models.ServerData;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerPrefs {
    private final SharedPreferences prefs;
    private static final String SERVER_PREFS = "server_prefs";
    private static final String SERVER_DATA = "SERVER_DATA";
    private static final String COMM_SERIAL = "COMM_SERIAL";
    private static final String SERVER_SELECTION = "SERVER_SELECTION";
    public static final String SEPARATOR = " - ";
    private static final String APP_VERSION = "APP_VERSION";
    public static String AppVersion;

    public ServerPrefs(Context context) {
        // File name is the class name plus .defaultPrefs; MODE_PRIVATE limits it to this app.
        prefs = context.getSharedPreferences(getClass().getName() + ".defaultPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Same count-plus-index layout as the encrypted server list, but written to the plain file.
     * Writing a shorter array leaves old higher-index keys behind; readers ignore them because
     * they stop at the stored size.
     */
    public void putArray(String key, ArrayList<String> array) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key + "_size", array.size());
        for (int i = 0; i < array.size(); i++) {
            editor.putString(key + "_" + i, array.get(i));
        }
        editor.apply();
    }

    public void putString(String key, String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key) {
        // Null when the key was never written; getCurrentServer treats null as no selection.
        return prefs.getString(key, null);
    }

    public void putBool(String key, boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setAppVersion(String version) { putString(APP_VERSION, version); }

    public String getAppVersion() { return getString(APP_VERSION); }

    public ArrayList<ServerData> getServerData(Context context) {
        ArrayList<ServerData> serverData = new ArrayList<ServerData>();

        try {
            // Creates the master key on first use and reuses it afterwards, so reads and writes
            // open the same encrypted file with the same key.
            String mk = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences esp = EncryptedSharedPreferences.create(
                    SERVER_PREFS,
                    mk,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // Defaults to 0, so a never-written list yields an empty result rather than an error.
            int size = esp.getInt(SERVER_DATA + "_size", 0);
            ArrayList<String> entries = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                entries.add(esp.getString(SERVER_DATA + "_" + i, null));
            }

            
            for (String json : entries) {
                try {
                    ServerData instance = new ServerData();
                    JSONObject data = new JSONObject(json);
                    instance.id = data.getString("id");
                    instance.address = data.getString("address");
                    instance.accountName = data.getString("accountName");
                    instance.issuedName = data.getString("issuedName");
                    // getString throws when a key is missing, so an incomplete entry is skipped
                    // and the rest still load.
                    instance.token = data.getString("token");

                    serverData.add(instance);
                }
                catch(JSONException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
        catch (GeneralSecurityException | IOException e) {
            // On key or file failure the method still returns the list, possibly empty, never
            // null.
            System.out.println("could not encrypt data: " + e.getMessage());
        }

        return serverData;
    }

    public void setServerData(ArrayList<ServerData> serverData, Context context) {
        ArrayList<String> entries = new ArrayList<String>();

        // Entries whose JSON cannot be built are left out, so the stored indexes stay contiguous
        // from 0.
        for(ServerData instance : serverData) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", instance.id);
                data.put("address", instance.address);
                data.put("accountName", instance.accountName);
                data.put("issuedName", instance.issuedName);
                data.put("token", instance.token);
                entries.add(data.toString());
            }
            catch(JSONException e) {
                System.out.println(e.getMessage());
            }
        }

        try {
            String mk = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences esp = EncryptedSharedPreferences.create(
                    SERVER_PREFS,
                    mk,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            SharedPreferences.Editor eEditor = esp.edit();
            // The count is rewritten each time; with fewer servers than before, stale higher
            // indexes stay in the file but are never read.
            eEditor.putInt(SERVER_DATA + "_size", entries.size());
            for (int i = 0; i < entries.size(); i++) {
                eEditor.putString(SERVER_DATA + "_" + i, entries.get(i));
            }
            eEditor.apply();
        }
        catch (GeneralSecurityException | IOException e) {
            System.out.println("could not encrypt data: " + e.getMessage());
        }
    }

    /**
     * Read, filter, write: every server whose id equals uid is dropped, duplicates included, and
     * the rest are saved in their old order. Any exception, such as a server with a null id, is
     * logged before anything is written, so the stored list stays as it was.
     */
    public void removeServer(String uid, Context context) {
        try {
            ArrayList<ServerData> data = getServerData(context);
            ArrayList<ServerData> remaining = new ArrayList<ServerData>();
            for(int i = 0; i < data.size(); ++i) {
                if(!data.get(i).id.equals(uid)) {
                    remaining.add(data.get(i));
                }
                else {
                    SupportLog.log("Found: " + data.get(i).id);
                }
            }

            setServerData(remaining, context);
        }
        catch(Exception e) {
            SupportLog.log("Failed to remove server: " + e.getMessage());
        }
    }

    public ServerData getCurrentServer(Context context) {
        ServerData server = null;

        // The selection holds a server address, the same string matched in the overload below.
        String selected = getServerSelection();
        if(selected == null) {
            SupportLog.log("No server currently selected in settings");
        }
        else {
            server = getCurrentServer(selected, context);
        }

        return server;
    }

    public ServerData getCurrentServer(String metaString, Context context) {
        ServerData server = null;

        // A blank selection is logged and returns null without opening the encrypted store.
        if(metaString.equals("")) {
            SupportLog.log("Address is blank");
        }
        else {
            ArrayList<ServerData> serverData = getServerData(context);
            SupportLog.log("Searching for server: " + metaString);
            for (ServerData data : serverData) {
                // First address match wins; two entries sharing an address return the one at the
                // lower index.
                if(data.address.equals(metaString)) {
                    server = data;
                    break;
                }
            }
            if(server == null) {
                SupportLog.log("Could not find specific server in collection");
            }
        }

        return server;
    }

    public String getCommunicatorSerial() { return getString(COMM_SERIAL); }

    public void setCommunicatorSerial(String serialNumber) { putString(COMM_SERIAL, serialNumber); }

    public String getServerSelection() {
        return getString(SERVER_SELECTION);
    }

    public void setServerSelection(String serverMetaString) {
        putString(SERVER_SELECTION, serverMetaString);
    }
}
