/*
 * Sets up the process-wide objects when the app process starts. onCreate stores the Application
 * itself, a StorageData built on it and a Room database kept in the file oir.db, and static
 * getters hand these out to the rest of the code. Each getter returns null until onCreate has run.
 */
package it.ikon.oir;

import android.app.Application;

import androidx.room.Room;

import it.ikon.oir.utils.DatabaseManager;
import it.ikon.oir.utils.StorageData;

/**
 * Creates the stored data and the product database once, from the application context.
 */
public class OirApplication extends Application {

    private static OirApplication instance;
    private static StorageData storageData;
    private static DatabaseManager databaseManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        storageData = new StorageData(this);
        // Room opens the database file on first use, not at build time, and queries on the main
        // thread are not allowed here, so DatabaseManager runs its writes on the io scheduler.
        databaseManager = Room.databaseBuilder(this, DatabaseManager.class, "oir.db").build();
    }

    public static OirApplication getInstance() {
        return instance;
    }

    public static StorageData getStorageData() {
        return storageData;
    }

    public static DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
