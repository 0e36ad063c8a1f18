/*
 * Keeps the login token, sync bookkeeping, chosen warehouse, flash setting and a list of unload
 * operations in the default SharedPreferences, with an in-memory copy of most values. A getter
 * reads preferences only while its field still holds the unset marker: -1 for longs, null or empty
 * for strings, null for the list. Setters update the field and write with apply(). The operations
 * list is stored as one Gson JSON string and loaded lazily, and clear() removes every key and
 * resets the fields.
 */
package it.ikon.oir.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.ikon.oir.models.UnloadOperation;

import java.util.ArrayList;
import java.util.List;

public class StorageData {

    private SharedPreferences sharedPref;
    private long lastSyncTime = -1;

    private final String LAST_SYNC_TIME_KEY = "LAST_SYNC_TIME_KEY";
    private final String FLASH_KEY = "FLASH_KEY";

    private long lastWarehouse = -1;

    private final String LAST_WAREHOUSE = "LAST_WAREHOUSE";
    private final String LAST_WAREHOUSE_NAME_KEY = "LAST_WAREHOUSE_NAME";
    private String lastWarehouseName;
    private final String TOKEN_KEY = "TOKEN_KEY";
    private String token;
    private final String LAST_SYNC_ID_KEY = "LAST_SYNC_ID_KEY";
    private String lastSyncId;
    private final String OPERATIONS_KEY = "OPERATIONS_KEY";
    private List<UnloadOperation> operations;

    public StorageData(Context context) {
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Once a value other than -1 is cached, defaultValue is ignored. With no stored key,
     * getLastSyncTime(0) caches 0, and a later getLastSyncTime(5) still returns 0. A stored or
     * default -1 is never cached, so the preference is read again on the next call.
     */
    public long getLastSyncTime(long defaultValue) {
        if (lastSyncTime == -1) {
            lastSyncTime = this.sharedPref.getLong(LAST_SYNC_TIME_KEY, defaultValue);
        }
        return lastSyncTime;
    }

    public void setLastSyncTime(long time) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putLong(LAST_SYNC_TIME_KEY, time);
        editor.apply();
        // The cache is set at once while apply() commits in the background, so reads in this
        // process see the new time immediately.
        lastSyncTime = time;
    }

    /**
     * Flash is not cached, so each call reads preferences.
     */
    public boolean isFlashOn() {
        return this.sharedPref.getBoolean(FLASH_KEY, false);
    }

    public void setFlashOn(boolean flash) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putBoolean(FLASH_KEY, flash);
        editor.apply();
    }

    public long getLastWarehouse() {
        if (lastWarehouse == -1) {
            lastWarehouse = this.sharedPref.getLong(LAST_WAREHOUSE, -1);
        }
        return lastWarehouse;
    }

    public void setLastWarehouse(long warehouse) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putLong(LAST_WAREHOUSE, warehouse);
        editor.apply();
        lastWarehouse = warehouse;
    }

    public String getLastWarehouseName() {
        // An empty name counts as unset, so it is read from preferences again on every call rather
        // than kept.
        if (TextUtils.isEmpty(lastWarehouseName)) {
            lastWarehouseName = this.sharedPref.getString(LAST_WAREHOUSE_NAME_KEY, null);
        }
        return lastWarehouseName;
    }

    public void setLastWarehouseName(String warehouseName) {
        this.lastWarehouseName = warehouseName;
        // Passing null here removes the key, since SharedPreferences treats a null string as a
        // removal.
        this.sharedPref
                .edit()
                .putString(LAST_WAREHOUSE_NAME_KEY, warehouseName)
                .apply();
    }

    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = this.sharedPref.getString(TOKEN_KEY, null);
        }
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        this.sharedPref
                .edit()
                .putString(TOKEN_KEY, token)
                .apply();
    }

    public String getLastSyncId() {
        if (TextUtils.isEmpty(lastSyncId)) {
            lastSyncId = this.sharedPref.getString(LAST_SYNC_ID_KEY, null);
        }
        return lastSyncId;
    }

    public void setLastSyncId(String syncId) {
        this.lastSyncId = syncId;
        this.sharedPref
                .edit()
                .putString(LAST_SYNC_ID_KEY, syncId)
                .apply();
    }

    public void setOperations(List<UnloadOperation> operation) {
        this.operations = operation;
        applyOperations();
    }

    /**
     * Returns the cached list itself, so changes made by callers stay in memory and reach
     * preferences only when applyOperations() is called.
     */
    public List<UnloadOperation> getOperations() {
        loadOperations();
        return operations;
    }

    private void loadOperations() {
        Gson gson = new Gson();
        if (operations == null) {
            String json = this.sharedPref.getString(OPERATIONS_KEY, null);
            if (json != null) {
                // The TypeToken gives Gson the generic element type, so items come back as
                // UnloadOperation objects rather than maps.
                operations = gson.fromJson(json, new TypeToken<ArrayList<UnloadOperation>>() {
                }.getType());
            }
        }
        // With no stored JSON an empty list is created, and it is not written back until
        // applyOperations() runs.
        if (operations == null) {
            operations = new ArrayList<>();
        }
    }

    /**
     * Overwrites the stored JSON with the whole current list. While operations is still null, Gson
     * writes a JSON null, which loadOperations later turns into an empty list.
     */
    public void applyOperations() {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putString(OPERATIONS_KEY, gson.toJson(operations, new TypeToken<ArrayList<UnloadOperation>>() {
        }.getType()));
        editor.apply();
    }

    public void clear() {
        this.sharedPref
                .edit()
                .remove(TOKEN_KEY)
                .remove(LAST_SYNC_TIME_KEY)
                .remove(LAST_SYNC_ID_KEY)
                .remove(LAST_WAREHOUSE)
                .remove(LAST_WAREHOUSE_NAME_KEY)
                .remove(OPERATIONS_KEY)
                .remove(FLASH_KEY)
                .apply();
        // Resetting the fields to their unset markers makes the next getter read preferences
        // again, and those now hold nothing.
        token = null;
        lastSyncTime = -1;
        lastSyncId = null;
        lastWarehouse = -1;
        lastWarehouseName = null;
        operations = null;
    }
}
