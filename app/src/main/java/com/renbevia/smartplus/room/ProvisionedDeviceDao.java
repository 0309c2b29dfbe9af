/*
 * Reads and writes the provisioned_devices table. Insert has no conflict strategy, and with an id
 * left at 0 each insert adds a new row. Update matches by id, so the entity passed must carry the
 * id it was read with.
 */
package com.renbevia.smartplus.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ProvisionedDeviceDao {

    @Query("SELECT * FROM provisioned_devices")
    List<ProvisionedDeviceEntity> getAllProvisionedDevices();

    /**
     * deviceName is not unique here, so the list can hold several rows.
     */
    @Query("SELECT * FROM provisioned_devices WHERE deviceName = :deviceName")
    List<ProvisionedDeviceEntity> getDevicesFromName(String deviceName);

    @Insert
    void insertDevice(ProvisionedDeviceEntity deviceEntity);

    @Update
    void updateProvisionedDevice(ProvisionedDeviceEntity deviceEntity);

    @Query("DELETE FROM provisioned_devices")
    void deleteAllProvisionedDevices();
}
