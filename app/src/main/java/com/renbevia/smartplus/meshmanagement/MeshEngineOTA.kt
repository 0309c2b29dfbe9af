/*
 * Base for firmware updates of provisioned nodes. Subclasses keep each observer's handlers in the
 * four public lists and drive the update through startOtaUpgrade and stopOtaUpgrade.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LifecycleOwner

/** Firmware update of provisioned nodes. The four lists are parallel: index i belongs to observer i. */
abstract class MeshEngineOTA {
    /**
     * Adding or removing an observer has to touch all four lists at the same index, or handlers
     * end up paired with the wrong observer.
     */
    val mOTAObservers = mutableListOf<LifecycleOwner>()
    val mOtaUpgradeStatusHandlerList = mutableListOf<(Int, Int) -> Unit>()
    val mDeviceVersionReceiverList = mutableListOf<(BluetoothDevice?, String, ByteArray?) -> Unit>()
    val mOtaDevConnHandlerList = mutableListOf<(Int) -> Unit>()

    /** Reads the node's firmware version; the version receivers get it. */
    open fun connectComponent(componentName: String) {
    }

    abstract fun observeOTAChanged(
        observer: LifecycleOwner,
        otaUpgradeStatusHandler: ((status: Int, percentComplete: Int) -> Unit)?,
        deviceVersionReceiver: ((device: BluetoothDevice?, version: String, data: ByteArray?) -> Unit)?,
        otaDeviceConnectionHandler: ((ConnectionStatus: Int) -> Unit)?
    )

    abstract fun removeObserver(targetObject: LifecycleOwner)

    abstract fun startOtaUpgrade(componentName: String, fileName: String, bleName: String)

    abstract fun stopOtaUpgrade()
}
