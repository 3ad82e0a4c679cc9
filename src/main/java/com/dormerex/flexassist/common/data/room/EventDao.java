package com.dormerex.flexassist.common.data.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.dormerex.flexassist.common.data.room.entities.EventEntity;

import java.util.Date;
import java.util.List;

/**
 * Queries on the event_log table. "Newest" orders by dateTime, then by id for events of the same
 * time.
 */
@Dao
public abstract class EventDao {
    @Insert
    public abstract void insert(EventEntity eventEntity);

    @Query("SELECT * FROM event_log")
    public abstract List<EventEntity> getAll();

    @Query("SELECT COUNT(*) FROM event_log")
    public abstract int count();

    @Query("DELETE FROM event_log")
    public abstract void deleteAll();

    @Query("SELECT * FROM event_log WHERE groupId = :groupId ORDER BY dateTime DESC, id DESC LIMIT :limit")
    public abstract List<EventEntity> getRecentEvents(int groupId, int limit);

    /**
     * Keeps the newest maxCount events and deletes the rest.
     */
    public void validateEvents(int maxCount) {
        deleteAllButNewest(maxCount);
    }

    /**
     * Deletes the events older than cutoff.
     */
    public void validateEvents(Date cutoff) {
        deleteOlderThan(cutoff);
    }

    @Query("DELETE FROM event_log WHERE id NOT IN (SELECT id FROM event_log ORDER BY dateTime DESC, id DESC LIMIT :maxCount)")
    protected abstract void deleteAllButNewest(int maxCount);

    @Query("DELETE FROM event_log WHERE dateTime < :cutoff")
    protected abstract void deleteOlderThan(Date cutoff);
}
