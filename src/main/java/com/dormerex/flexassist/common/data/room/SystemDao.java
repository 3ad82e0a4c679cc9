package com.dormerex.flexassist.common.data.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dormerex.flexassist.common.data.room.entities.SystemEntity;

import java.util.Date;

/**
 * Queries on the system_data table. Callers never set the id, so every insert uses id 0 and
 * replaces the stored status.
 */
@Dao
public abstract class SystemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(SystemEntity systemEntity);

    @Query("SELECT * FROM system_data ORDER BY lastModified DESC LIMIT 1")
    public abstract SystemEntity getSystemEntity();

    @Query("DELETE FROM system_data")
    public abstract void deleteAll();

    /**
     * Deletes rows stored without a status JSON (an insert from a task built without one), which
     * could not be parsed.
     */
    public void validateSystem() {
        deleteWithoutJson();
    }

    /**
     * Deletes a status last modified before date.
     */
    public void validateSystem(Date date) {
        deleteOlderThan(date);
    }

    @Query("DELETE FROM system_data WHERE json IS NULL")
    protected abstract void deleteWithoutJson();

    @Query("DELETE FROM system_data WHERE lastModified < :date")
    protected abstract void deleteOlderThan(Date date);
}
