/*
 * Callback the device search calls for each scan event. Found devices go with their name and UUID
 * to the engine, which reports them to the StartScanAction's onCompletion for the same command.
 * Other event types are ignored.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper.EventType
import com.evbenia.meshenginelib.log.LogHelper
import com.telink.ble.mesh.entity.AdvertisingDevice
import java.util.UUID

internal class ScanEventHandler(
    private val owner: StartScanAction, private val command: MeshCommand
) : Function3<MeshDeviceSearchHelper.EventType, AdvertisingDevice?, UUID?, Unit> {
    override fun invoke(type: EventType, device: AdvertisingDevice?, uuid: UUID?) {
        when (type) {
            // TIMEOUT and END are only logged and never reach onCompletion, so the caller is not
            // told when scanning stops.
            EventType.TIMEOUT -> LogHelper.i(TLMeshEngine.TAG, "scan timeout")
            EventType.END -> LogHelper.i(TLMeshEngine.TAG, "scan end")
            // Device and uuid are asserted non-null; a FOUND event missing either throws
            // NullPointerException.
            EventType.FOUND -> {
                // Fall back to the MAC address when the device has no name
                val name = if (device!!.device.name == null) device.device.address else device.device.name
                LogHelper.i(TLMeshEngine.TAG, "Found $name, $uuid")
                // The resolved name is reported rather than the raw device name, so listeners
                // always get a string.
                owner.engine.onScanResult(owner.onCompletion, command, device.device, name, uuid!!)
            }
            else -> {}
        }
    }
}
