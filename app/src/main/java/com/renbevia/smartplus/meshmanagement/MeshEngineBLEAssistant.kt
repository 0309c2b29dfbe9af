/*
 * Base for the scan and firmware-update helpers of each chip family. Every open method is an empty
 * default, so a subclass overrides only what it supports, and calling any other method has no
 * effect. The enums name scan results, update progress, chip family and the kind of device found.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LifecycleOwner
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.telink.ota.fundation.StatusCode

/** Scanning for lights not yet in a mesh, and their firmware update; the base does nothing. */
abstract class MeshEngineBLEAssistant {
    enum class BleScanStatus { IN_SUCCESS }
    enum class BLEOTAStatus { IN_PROGRESS, IN_SUCCESS, IN_ERROR }
    enum class BLEDeviceCategory { CYPRESS, TELINK }
    enum class BLEDeviceType { MESH_UNPROVISIONED, HOME_KIT_PROVISIONED, HOME_KIT_UNPROVISIONED, GOOGLE_UNPROVISIONED }

    /** A light found by a scan: its 16-byte id and what kind of light it is. */
    class DualDevice(val device: BluetoothDevice, val localName: String?, val rssi: Int, val scanRecord: ByteArray) {
        var deviceType = BLEDeviceType.MESH_UNPROVISIONED
        /**
         * Both fields are set after construction, not by the constructor.
         */
        var deviceUUID = ByteArray(16)
    }

    /**
     * A subclass registers handlers for found devices, update progress and dialog prompts, tied to
     * targetObject; removeObserver takes them away again.
     */
    open fun observeAssistantChanged(
        targetObject: LifecycleOwner,
        onDeviceFound: ((BleScanStatus, LEDBleDevice) -> Unit)?,
        upgradeStatusHandler: ((BLEOTAStatus, Int, StatusCode) -> Unit)?,
        dialogMessageHandler: (() -> Unit)?
    ) {
    }

    open fun removeObserver(targetObject: LifecycleOwner) {
    }

    open fun startOTAUpgrade(fileName: String, ledBleDevice: LEDBleDevice, versionCode: ByteArray?) {
    }

    open fun startScan() {
    }

    open fun stopOTAUpgrade() {
    }

    /**
     * needToAutoConnect defaults to true; what it does is left to the subclass.
     */
    open fun stopScan(needToAutoConnect: Boolean? = true) {
    }
}
