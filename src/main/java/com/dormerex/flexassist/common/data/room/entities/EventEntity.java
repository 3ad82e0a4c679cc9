/*
 * Room maps this class to the event_log table, one row per recorded event, with the id filled in
 * on insert and the Date field stored through a type converter.
 */
package com.dormerex.flexassist.common.data.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "event_log")
public class EventEntity {
    /**
     * Room treats an id of 0 as unset, so a new entity inserted with the default value gets the
     * next generated key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String cyberKeySerial;
    public String configId;
    public int personId;
    public String title;
    public String details;
    public String category;
    public Date dateTime;
    public int groupId;
    public int portIndex;
    public boolean isSimulated;
    public int type;
}
