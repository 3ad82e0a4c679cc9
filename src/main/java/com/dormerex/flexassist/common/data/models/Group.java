/*
 * Mutable state of one group: name, ids, lock and door status, open time, several condition flags
 * and an ordered list of inputs. Only name, id, cawId, lockStatus, doorStatus and openTime go
 * through a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.dormerex.flexassist.common.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormerex.flexassist.common.Constants;

import java.util.ArrayList;

public class Group implements Parcelable
{
    private String name;
    private int id;

    private int cawId;
    private int lockStatus;
    private int doorStatus;
    private long openTime;
    private boolean hasModuleTroubled;
    private boolean hasModuleErrors;
    private boolean inPowerFail;
    private boolean inHoldOpen;
    private int cancelHoldOpen;
    private ArrayList<Input> inputs;

    /**
     * Ids and statuses start at -1, openTime and cancelHoldOpen at 0, flags at false, and the
     * input list empty.
     */
    public Group() {
        this.name = "";
        this.id = -1;
        this.cawId = -1;
        this.lockStatus = -1;
        this.doorStatus = -1;
        this.openTime = 0;
        this.hasModuleTroubled = false;
        this.hasModuleErrors = false;
        this.inPowerFail = false;
        this.inHoldOpen = false;
        this.cancelHoldOpen = 0;
        this.inputs = new ArrayList<Input>();
    }

    /**
     * The other fields take the same defaults as the no-argument constructor.
     */
    public Group(String name, int id, int lockStatus, int doorStatus) {
        this.name = name;
        this.id = id;
        this.cawId = -1;
        this.lockStatus = lockStatus;
        this.doorStatus = doorStatus;
        this.openTime = 0;
        this.hasModuleTroubled = false;
        this.hasModuleErrors = false;
        this.inPowerFail = false;
        this.inHoldOpen = false;
        this.cancelHoldOpen = 0;
        this.inputs = new ArrayList<Input>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null name and an empty name both count as having no name.
     */
    public boolean hasName() {
        return this.name == null ? false : !this.name.equals("");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCawId() {
        return cawId;
    }

    public void setCawId(int cawId) {
        this.cawId = cawId;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public int getDoorStatus() {
        return doorStatus;
    }

    public void setDoorStatus(int doorStatus) {
        this.doorStatus = doorStatus;
    }

    /**
     * Matches the same constant that Event uses to set its system flag.
     */
    public boolean isSystemGroup() {
        return this.id == Constants.ID_SYSTEM_INPUTS;
    }

    public long getOpenTime() {
        return openTime;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected Group(Parcel in) {
        name = in.readString();
        id = in.readInt();
        cawId = in.readInt();
        lockStatus = in.readInt();
        doorStatus = in.readInt();
        openTime = in.readLong();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(cawId);
        dest.writeInt(lockStatus);
        dest.writeInt(doorStatus);
        dest.writeLong(openTime);
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }
        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public int getCancelHoldOpen() {
        return this.cancelHoldOpen;
    }

    public void setCancelHoldOpen(int cancelHoldOpen) {
        this.cancelHoldOpen = cancelHoldOpen;
    }

    public boolean isInHoldOpen() {
        return this.inHoldOpen;
    }

    public void setInHoldOpen(boolean inHoldOpen) {
        this.inHoldOpen = inHoldOpen;
    }

    public boolean isInPowerFail() {
        return this.inPowerFail;
    }

    public void setInPowerFail(boolean inPowerFail) {
        this.inPowerFail = inPowerFail;
    }

    public boolean hasModuleTroubled() {
        return this.hasModuleTroubled;
    }

    public void setHasModuleTroubled(boolean hasModuleTroubled) {
        this.hasModuleTroubled = hasModuleTroubled;
    }

    public boolean hasModuleErrors() {
        return this.hasModuleErrors;
    }

    public void setHasModuleErrors(boolean hasModuleErrors) {
        this.hasModuleErrors = hasModuleErrors;
    }

    /**
     * Keeps the inputs sorted by ascending inputNum. The new input goes before the first one with
     * a strictly greater number, so equal numbers stay in the order they were added. Adding 4 to
     * [1, 3, 5] inserts at index 2, giving [1, 3, 4, 5]. The method returns right after inserting
     * inside the loop, so the iterator is never used again once the list has changed.
     */
    public void addInput(Input input)
    {
        if (this.inputs.size() == 0)
            this.inputs.add(input);
        else {
            int index = 0;

            for (Input i : this.inputs) {
                if (i.getInputNum() > input.getInputNum()) {
                    this.inputs.add(index, input);
                    return;
                }
                index++;
            }

            this.inputs.add(input);
        }
    }

    /**
     * Returns the live list; adding to it directly bypasses the ordering that addInput keeps.
     */
    public ArrayList<Input> getInputs() {
        return this.inputs;
    }
}
