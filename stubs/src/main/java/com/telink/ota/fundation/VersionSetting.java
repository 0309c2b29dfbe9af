// Stand-in for the vendor's VersionSetting of the Telink OTA library (version check before an OTA).
package com.telink.ota.fundation;

import java.util.UUID;

public class VersionSetting {
    public UUID serviceUUID;
    public UUID characteristicUUID;
    public byte[] mic;
    public byte[] versionCode;
    public int readInterval;
}
