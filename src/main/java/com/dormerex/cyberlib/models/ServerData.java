/*
 * Holds one server entry's id, address, names and token in public fields and passes it between
 * Android components as a Parcelable.
 */
package com.dormerex.cyberlib.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerData implements Parcelable {

    public String id;
    public String address;
    public String issuedName;
    public String accountName;
    public String token;

    public ServerData() {
        // Every field starts as an empty string rather than null.
        id = "";
        address = "";
        accountName = "";
        issuedName = "";
        token = "";
    }

    protected ServerData(Parcel in) {
        // The order is id, address, accountName, issuedName, token. It differs from the
        // declaration order but matches writeToParcel, and the two must stay in step.
        id = in.readString();
        address = in.readString();
        accountName = in.readString();
        issuedName = in.readString();
        token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(address);
        dest.writeString(accountName);
        dest.writeString(issuedName);
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to recreate ServerData objects from a Parcel.
     */
    public static final Creator<ServerData> CREATOR = new Creator<ServerData>() {
        @Override
        public ServerData createFromParcel(Parcel in) {
            return new ServerData(in);
        }

        @Override
        public ServerData[] newArray(int size) {
            return new ServerData[size];
        }
    };
}
