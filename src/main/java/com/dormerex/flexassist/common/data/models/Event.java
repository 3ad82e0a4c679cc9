/*
 * Mutable model of a single event, created either empty or from a Room EventEntity. EventsData
 * later fills in its description and category, or its title and description, from a type map, and
 * EventGroup orders events by getTimeInMs. The class implements Parcelable through the protected
 * Parcel constructor and CREATOR, with describeContents returning 0.
 */
package com.dormerex.flexassist.common.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.room.entities.EventEntity;
import com.dormerex.flexassist.common.helpers.DateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Event implements Parcelable
{
    private String title;
    private String description;
    private int id;
    private int groupId;
    private Date dateTime;
    private int type;
    private String category;
    private boolean isSimulated;
    private boolean isSystemEvent;
    private String details;
    private String configId;
    private String cyberKeySerial;
    private int personId;
    private int portIndex;

    public boolean isSystemEvent() {
        return this.isSystemEvent;
    }

    public void setIsSystemEvent(boolean isSystemEvent) { this.isSystemEvent = isSystemEvent; }

    /**
     * Defaults: ids and person/port indexes are -1, the category is "Normal", the type is 0, and
     * the timestamp is the moment of construction.
     */
    public Event()
    {
        this.title = "";
        this.description = "";
        this.dateTime = new Date();
        this.id = -1;
        this.groupId = -1;
        this.category = "Normal";
        this.type = 0;
        this.isSimulated = false;
        this.isSystemEvent = false;
        this.details = "";
        this.configId = "";
        this.cyberKeySerial = "";
        this.personId = -1;
        this.portIndex = -1;
    }

    public Event(EventEntity event)
    {
        this.title = event.title;
        this.dateTime = event.dateTime;
        this.groupId = event.groupId;
        this.id = event.id;
        this.isSimulated = event.isSimulated;
        this.category = event.category;
        this.type = event.type;
        // The system flag is not stored in the entity; it is derived by comparing the group id
        // with Constants.ID_SYSTEM_INPUTS, the same test Group.isSystemGroup uses.
        this.isSystemEvent = this.groupId == Constants.ID_SYSTEM_INPUTS;
        this.details = event.details;
        this.configId = event.configId;
        this.cyberKeySerial = event.cyberKeySerial;
        this.personId = event.personId;
        this.portIndex = event.portIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getIsSimulated() {
        return isSimulated;
    }

    public void setIsSimulated(boolean isSimulated) {
        this.isSimulated = isSimulated;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Milliseconds since the epoch; EventGroup.getMostRecentEvent compares these values to find
     * the newest event.
     */
    public long getTimeInMs() {
        return this.dateTime.getTime();
    }

    /**
     * Passes the epoch milliseconds to FlexAssistUtilities.getTimeAgo and returns its string
     * unchanged.
     */
    public String getTimeAgo() {
        return FlexAssistUtilities.getTimeAgo(this.dateTime.getTime());
    }

    /**
     * The pattern gives a two-digit day, an abbreviated month name, a four-digit year, 24-hour
     * time with seconds and a numeric zone offset. A new formatter is built on each call, so no
     * formatter instance is shared between callers.
     */
    public String getFormattedDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z");
        return dateFormat.format(this.dateTime);
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDetails() {
        return this.details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getConfigId() {
        return this.configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getCyberKeySerial() {
        return this.cyberKeySerial;
    }

    public void setCyberKeySerial(String cyberKeySerial) {
        this.cyberKeySerial = cyberKeySerial;
    }

    public int getPersonId() {
        return this.personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public int getPortIndex() {
        return this.portIndex;
    }

    public void setPortIndex(int portIndex) {
        this.portIndex = portIndex;
    }

    protected Event(Parcel in)
    {
        this.title = in.readString();
        this.dateTime = DateConverter.toDate(in.readLong());
        this.category = in.readString();
        this.type = in.readInt();
    }
    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
    /**
     * Android calls createFromParcel to rebuild an Event through the protected Parcel constructor,
     * and newArray to allocate typed arrays.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }
        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
