/*
 * Room row for the system_data table, pairing a JSON string with its last modified time under an
 * id that the caller must set.
 */
package com.dormerex.flexassist.common.data.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "system_data")
public class SystemEntity {
    @PrimaryKey(autoGenerate = false)
    public int id;
    public Date lastModified;
    public String json;
}
