// Stand-in for the Telink SIG-mesh SDK's UUIDInfo (GATT service and characteristic UUIDs).
package com.telink.ble.mesh.core.ble;

import java.util.UUID;

public final class UUIDInfo {
    public static final UUID SERVICE_PROVISION = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_PROXY = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_FW_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
