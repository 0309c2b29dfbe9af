/*
 * Pairs one scan hit (device, signal strength and raw advertisement) with the kind and uuid that
 * are filled in after the advertisement is parsed.
 */
package com.evbenia.meshenginelib.telinkotabase

import android.bluetooth.BluetoothDevice

/** An advertising device classified by UnProvisionHelper: its kind and its 16-byte uuid. */
class DualDevice(val device: BluetoothDevice, val rssi: Int, val scanRecord: ByteArray) {
    var deviceType: Int = DeviceType.MESH_UNPROVISIONED.type
    var deviceUUID: ByteArray? = null
}
