/*
 * Room generates the implementation. List reads return an empty list when nothing matches, and
 * every update selects rows by deviceId.
 */
package com.renbevia.smartplus.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DeviceDao {

    @Query("SELECT * FROM devices")
    List<DeviceEntity> getDevices();

    /**
     * deviceId is the primary key, so the list holds at most one element.
     */
    @Query("SELECT * FROM devices WHERE deviceId = :deviceId")
    List<DeviceEntity> getDeviceInfo(String deviceId);

    /** The rows of the device with this mesh name. */
    @Query("SELECT * FROM devices WHERE deviceName = :deviceName")
    List<DeviceEntity> getDevicesWithId(String deviceName);

    @Query("SELECT deviceBrightness FROM devices WHERE deviceId = :deviceId")
    int getGroupBrigtness(String deviceId);

    /**
     * REPLACE deletes a row with the same deviceId and inserts the new one, so every column is
     * overwritten, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDevice(DeviceEntity deviceEntity);

    /**
     * Each of these updates sets one column of one row; an unknown deviceId updates nothing.
     */
    @Query("UPDATE devices SET deviceBrightness = :brightness WHERE deviceId = :deviceId")
    void updateGroupBrigtness(String deviceId, int brightness);

    @Query("UPDATE devices SET deviceCct = :temperature WHERE deviceId = :deviceId")
    void updateGroupTemperature(String deviceId, int temperature);

    @Query("UPDATE devices SET deviceName = :name WHERE deviceId = :deviceId")
    void updateGroupName(String deviceId, String name);

    /** Renames a room: its row is keyed by its name. */
    @Query("UPDATE devices SET deviceId = :newName, deviceName = :newName WHERE deviceId = :oldName")
    void updateGroupIDAndName(String oldName, String newName);

    /**
     * Matches by primary key only; the other fields of the passed entity are ignored.
     */
    @Delete
    void deleteDevice(DeviceEntity deviceEntity);

    /**
     * Empties the whole table, room rows included.
     */
    @Query("DELETE FROM devices")
    void deleteAllDevices();
}
