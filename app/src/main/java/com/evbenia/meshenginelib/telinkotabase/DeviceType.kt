/*
 * Gives each scanned-device kind a fixed Int code, which is the form DualDevice keeps it in.
 */
package com.evbenia.meshenginelib.telinkotabase

/** Kind of an advertising device found by the scan; type is stored in DualDevice.deviceType. */
enum class DeviceType(val type: Int) {
    MESH_UNPROVISIONED(0),
    HK_PAIRED(1),
    HK_UNPAIRED(2)
}
