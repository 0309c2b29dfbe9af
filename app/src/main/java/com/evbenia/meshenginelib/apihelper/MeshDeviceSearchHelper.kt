/*
 * Wraps MeshService scanning with one caller callback at a time. start registers the scan events
 * on first use, stores the callback and starts the scan; onEvent keeps each device
 * UnProvisionHelper accepts and reports it as FOUND. The run ends with TIMEOUT from the scan or
 * END from stop, and the callback is cleared before that last call, so it ends at most once and
 * may start a new scan.
 */
package com.evbenia.meshenginelib.apihelper

import android.bluetooth.BluetoothDevice
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.telink.ble.mesh.entity.AdvertisingDevice
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.ScanEvent
import com.telink.ble.mesh.foundation.parameter.ScanParameters
import java.util.UUID

/**
 * Scans for unprovisioned mesh devices and HomeKit devices. Every device found is kept by its uuid
 * (UUID.nameUUIDFromBytes of its 16-byte uuid) for provisioning and OTA.
 */
object MeshDeviceSearchHelper : BaseHelper() {
    enum class EventType { FOUND, TIMEOUT, END }

    private const val DEFAULT_TIMEOUT = 30_000L
    /**
     * Keyed by the UUID string built in onEvent; entries stay until release, so a later scan
     * overwrites rather than forgets, and MeshProvisionHelper looks devices up here.
     */
    private val devices = HashMap<String, AdvertisingDevice>()
    private var callback: ((EventType, AdvertisingDevice?, UUID?) -> Unit)? = null

    fun getDeviceInfoByUUID(uuid: String): AdvertisingDevice? = devices[uuid]

    fun start(timeout: Long, callback: (EventType, AdvertisingDevice?, UUID?) -> Unit) {
        checkInit()
        // A second start replaces the earlier callback without ending it.
        this.callback = callback
        MeshService.getInstance().startScan(ScanParameters().apply { setScanTimeout(timeout) })
    }

    /** onFound gets each device found; onResult(true) when the scan has run its time. */
    fun start(useGPS: Boolean, onFound: (BluetoothDevice?) -> Unit, onResult: (Boolean) -> Unit) {
        LogHelper.i(TAG, "start scan, useGPS $useGPS")
        start(DEFAULT_TIMEOUT) { type, device, _ ->
            when (type) {
                EventType.FOUND -> onFound(device?.device)
                EventType.TIMEOUT -> onResult(true)
                EventType.END -> {}
            }
        }
    }

    fun stop(needToAutoConnect: Boolean?) {
        MeshService.getInstance().stopScan()
        // END goes out only while a callback is still set, so a scan that already timed out gets
        // no END. A null needToAutoConnect counts as false.
        callback?.also { callback = null }?.invoke(EventType.END, null, null)
        if (needToAutoConnect == true) MeshServiceHelper.autoConnect()
    }

    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener(ScanEvent.EVENT_TYPE_DEVICE_FOUND, eventListener)
        MeshCore.getInstance().addEventListener(ScanEvent.EVENT_TYPE_SCAN_TIMEOUT, eventListener)
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        devices.clear()
        callback = null
    }

    override fun onEvent(event: Event<String>) {
        when (event.type) {
            ScanEvent.EVENT_TYPE_DEVICE_FOUND -> {
                val device = (event as ScanEvent).advertisingDevice
                // Devices that UnProvisionHelper rejects or that have no device UUID are ignored.
                // nameUUIDFromBytes gives an MD5-based UUID of the bytes, not the bytes read as a
                // UUID, so lookups must use the same conversion.
                val uuid = UnProvisionHelper.validateDevice(device)?.deviceUUID?.let { UUID.nameUUIDFromBytes(it) } ?: return
                devices[uuid.toString()] = device
                callback?.invoke(EventType.FOUND, device, uuid)
            }
            ScanEvent.EVENT_TYPE_SCAN_TIMEOUT -> callback?.also { callback = null }?.invoke(EventType.TIMEOUT, null, null)
        }
    }
}
