// Stand-in for the Telink OTA library's UuidInfo, with the vendor's HomeKit OTA service.
package com.telink.ota.ble;

import java.util.UUID;

public final class UuidInfo {
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    public static final UUID HOME_KIT_OTA_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1a12");
    public static final UUID HOME_KIT_OTA_CHARACTERISTIC = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2c12");
}
