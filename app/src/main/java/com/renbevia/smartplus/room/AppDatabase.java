/*
 * Room builds the concrete class from the annotation, and the three DAO getters are its only query
 * entry points. The static instance is replaced on every open, so a DAO taken before a reopen
 * belongs to the closed database. updateUserTimestamp ties the database to the shared preferences
 * and depends on the context stored by open.
 */
package com.renbevia.smartplus.room;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's local database: the signed-in users, the cloud device rows and the provisioned nodes.
 * SmartPlusApplication opens it; callers read it both as AppDatabase.instance and getInstance().
 * Screens query it on the main thread, so main-thread queries are allowed.
 */
@Database(entities = {UserEntity.class, DeviceEntity.class, ProvisionedDeviceEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Public and mutable, read both directly and through getInstance; null until open has run.
    public static AppDatabase instance;

    // Holds the application context, never the one passed in, so the database keeps no activity
    // alive.
    private Context context;

    public static AppDatabase getInstance() {
        return instance;
    }

    /** Opens the database of this app context, closing one opened before. */
    public static synchronized void open(Context context) {
        // The old instance is closed before the field is replaced, and both steps happen under the
        // class lock.
        if (instance != null) {
            instance.close();
        }
        // The fixed file name means every open, whatever context is passed, reaches the same
        // stored data.
        instance = Room.databaseBuilder(context, AppDatabase.class, "smartplus.db").allowMainThreadQueries().build();
        instance.context = context.getApplicationContext();
    }

    public abstract UserDao getUserDao();

    public abstract DeviceDao getDeviceDao();

    public abstract ProvisionedDeviceDao getProvisionedDeviceDao();

    /** Stores the network file version (seconds) of the signed-in user, the one the "user_id" preference names. */
    public void updateUserTimestamp(long timestamp) {
        // The id is read at every call, so after a user switch the new user's row is updated; an
        // id with no row changes nothing.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "");
        getUserDao().updateTimestamp(userId, timestamp);
    }
}
