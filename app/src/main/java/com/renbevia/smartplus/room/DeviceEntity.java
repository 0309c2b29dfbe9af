/*
 * Room maps each public field to a column of the devices table; deviceId is the non-null primary
 * key, and the four light values are plain ints that read 0 until set.
 */
package com.renbevia.smartplus.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A cloud device row and the light state last sent to it. A room (group) has a row too, keyed by
 * its name.
 */
@Entity(tableName = "devices")
public class DeviceEntity {

    @PrimaryKey
    @NonNull
    public String deviceId = "";
    public String physicalId;
    public String deviceTypeId;
    // The device's mesh name.
    public String deviceName;
    public int deviceHue;
    public int deviceBrightness;
    public int deviceSaturation;
    public int deviceCct;
}
