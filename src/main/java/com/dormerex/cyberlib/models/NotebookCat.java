/*
 * Holds a notebook category's id, name and colours and passes it between Android components as a
 * Parcelable, writing and reading the four fields in the same order. The colour getters add a
 * missing leading '#'.
 */
package com.dormerex.cyberlib.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NotebookCat implements Parcelable {

    private int id;
    private String name;
    private String bgColor;
    private String textColor;

    public NotebookCat() {
        // Here -1 marks an unset id, and empty colours are returned empty by their getters.
        id = -1;
        name = "";
        bgColor = "";
        textColor = "";
    }

    /**
     * The read order id, name, bgColor, textColor must match writeToParcel.
     */
    public NotebookCat(Parcel in) {
        id = in.readInt();
        name = in.readString();
        bgColor = in.readString();
        textColor = in.readString();
    }

    /**
     * Android looks up this static field by name to recreate categories from a Parcel.
     */
    public static final Creator<NotebookCat> CREATOR = new Creator<NotebookCat>() {
        @Override
        public NotebookCat createFromParcel(Parcel in) {
            return new NotebookCat(in);
        }

        @Override
        public NotebookCat[] newArray(int size) {
            return new NotebookCat[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For example, "336699" becomes "#336699", while an empty value stays empty. A null stored
     * value throws NullPointerException.
     */
    public String getBgColor() {
        if (!bgColor.equals("") && !bgColor.startsWith("#"))
            return "#" + bgColor;
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTextColor() {
        // Follows the same '#' rule as getBgColor.
        if (!textColor.equals("") && !textColor.startsWith("#"))
            return "#" + textColor;
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(bgColor);
        dest.writeString(textColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
