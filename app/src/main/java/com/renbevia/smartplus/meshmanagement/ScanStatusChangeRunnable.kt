package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * Carries one scan result into a Runnable. The device may be null; everything is passed on
 * unchanged.
 */
private class ScanStatusChangeRunnable(private val pair: EngineChangeHandlerPair, private val device: BluetoothDevice?, private val name: String, private val uuid: UUID) : Runnable {
    override fun run() {
        pair.scanChangedHandler?.invoke(device, name, uuid)
    }
}
