/*
 * Each field is a column; Room assigns id on insert when it is left at 0, and the other fields are
 * free-form strings, null until set.
 */
package com.renbevia.smartplus.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A node provisioned from this phone, with its model, firmware version and last firmware check. */
@Entity(tableName = "provisioned_devices")
public class ProvisionedDeviceEntity {

    @PrimaryKey(autoGenerate = true)
    public int id;
    public String deviceName;
    public String deviceModel;
    public String firmwareVersion;
    public String firmwareCheckedOn;
}
