/*
 * Holds one notebook entry, with its ids, person name, note text, picture flag, timestamps,
 * category display data and coordinates, and passes it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor handle the fields in the same fixed order, and that
 * order is the only thing tying the two together. The two category colour getters add a leading
 * '#' to stored colour strings that lack one.
 */
package com.dormerex.cyberlib.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Notebook implements Parcelable {

    private int id;
    private int itemId;
    private int personId;
    private int notebookId;
    private String personName;
    private String note;
    private boolean hasPicture;
    private String created;
    private String modified;
    private int categoryId;
    private String categoryName;
    private String categoryBgColor;
    private String categoryTextColor;
    private double latitude;
    private double longitude;

    /**
     * In these defaults, -1 marks an unset id, while empty strings and 0d coordinates mark missing
     * data. Getters therefore never return null until a setter stores one.
     */
    public Notebook() {
        id = -1;
        itemId = -1;
        personId = -1;
        notebookId = -1;
        personName = "";
        note = "";
        hasPicture = false;
        created = "";
        modified = "";
        categoryId = -1;
        categoryName = "";
        categoryBgColor = "";
        categoryTextColor = "";
        latitude = 0d;
        longitude = 0d;
    }

    /**
     * Must read in exactly the order writeToParcel writes. Adding or moving a field in one without
     * the other shifts every later value.
     */
    public Notebook(Parcel in) {
        id = in.readInt();
        itemId = in.readInt();
        personId = in.readInt();
        notebookId = in.readInt();
        personName = in.readString();
        note = in.readString();
        // Any non-zero value means a picture. writeToParcel stores 1 or 0.
        hasPicture = in.readByte() != 0;
        created = in.readString();
        modified = in.readString();
        categoryId = in.readInt();
        categoryName = in.readString();
        categoryBgColor = in.readString();
        categoryTextColor = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Android looks up this static field by name to recreate Notebook objects from a Parcel.
     */
    public static final Creator<Notebook> CREATOR = new Creator<Notebook>() {
        @Override
        public Notebook createFromParcel(Parcel in) {
            return new Notebook(in);
        }

        @Override
        public Notebook[] newArray(int size) {
            return new Notebook[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public int getNotebookId() {
        return notebookId;
    }

    public void setNotebookId(int notebookId) {
        this.notebookId = notebookId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean hasPicture() {
        return hasPicture;
    }

    public void setHasPicture(boolean hasPicture) {
        this.hasPicture = hasPicture;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Adds a '#' when the stored value is non-empty and lacks one, so "FF8800" becomes "#FF8800",
     * while "#FF8800" and "" are returned unchanged. The stored value must not be null, or equals
     * throws NullPointerException.
     */
    public String getCategoryBgColor() {
        if (!categoryBgColor.equals("") && !categoryBgColor.startsWith("#"))
            return "#" + categoryBgColor;
        return categoryBgColor;
    }

    public void setCategoryBgColor(String categoryBgColor) {
        this.categoryBgColor = categoryBgColor;
    }

    /**
     * Follows the same '#' rule as getCategoryBgColor.
     */
    public String getCategoryTextColor() {
        if (!categoryTextColor.equals("") && !categoryTextColor.startsWith("#"))
            return "#" + categoryTextColor;
        return categoryTextColor;
    }

    public void setCategoryTextColor(String categoryTextColor) {
        this.categoryTextColor = categoryTextColor;
    }

    /**
     * These getters and setters box and unbox primitive fields. Passing null to either coordinate
     * setter throws NullPointerException on unboxing.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public boolean hasLocation() {
        // Zero in either coordinate counts as no location. The default 0d, 0d therefore reports
        // false, as does any point whose latitude or longitude is exactly 0.
        return latitude != 0 && longitude != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(itemId);
        dest.writeInt(personId);
        dest.writeInt(notebookId);
        dest.writeString(personName);
        dest.writeString(note);
        // The boolean is written as an int, 1 or 0, to match the non-zero test on read.
        dest.writeInt(hasPicture ? 1 : 0);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeInt(categoryId);
        dest.writeString(categoryName);
        dest.writeString(categoryBgColor);
        dest.writeString(categoryTextColor);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
