// Stand-in for the Telink OTA library's OtaSetting, with the vendor's mic field.
package com.telink.ota.fundation;

import java.util.UUID;

public class OtaSetting {
    public UUID serviceUUID;
    public UUID characteristicUUID;
    public byte[] firmwareData;
    public int readInterval;
    public byte[] mic;
}
