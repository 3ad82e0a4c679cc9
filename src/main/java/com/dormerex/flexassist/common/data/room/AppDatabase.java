package com.dormerex.flexassist.common.data.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.dormerex.flexassist.common.data.room.entities.EventEntity;
import com.dormerex.flexassist.common.data.room.entities.SystemEntity;
import com.dormerex.flexassist.common.helpers.DateConverter;

/**
 * The app's Room database of logged events and the latest controller status.
 */
@Database(entities = {EventEntity.class, SystemEntity.class}, version = 1, exportSchema = false)
@TypeConverters(DateConverter.class)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract EventDao eventDao();

    public abstract SystemDao systemDao();

    /**
     * Returns the shared instance, building it on first use.
     */
    public static AppDatabase getAppDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "flexassist.db").build();
        }
        return instance;
    }

    /**
     * Drops the shared reference without closing the database: tasks overlap, and one still
     * running keeps using the instance it got.
     */
    public static void destroyInstance() {
        instance = null;
    }
}
