/*
 * Reads a node's firmware version from the device information service, first connecting to that
 * node when the proxy is not already it. getDeviceVersion stores the caller's callback and BLE
 * name in shared state. The connect-success event heard through onInit's listeners then triggers
 * readVersion, while a connect failure ends the request as a timeout. finish delivers the result
 * once by clearing callback before calling it, and restarts auto-connect. Only one request is
 * tracked, so a new call replaces the stored callback.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.telink.ble.mesh.core.ble.GattRequest
import com.telink.ble.mesh.core.ble.UUIDInfo
import com.telink.ble.mesh.entity.ConnectionFilter
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.GattConnectionEvent
import com.telink.ble.mesh.foundation.parameter.GattConnectionParameters

/**
 * Reads a device's firmware version over a direct connection. The callback gets the version bytes,
 * the version as dotted text ("timeout" when the device did not answer) and the device's BLE name.
 */
object MeshVersionRequestManager : BaseHelper() {
    /**
     * Non-null only while a request is pending; onEvent ignores connection events while it is
     * null.
     */
    private var callback: ((Boolean, ByteArray?, String, String) -> Unit)? = null
    private var bleName = ""

    /**
     * Also used by MeshDeviceManager.readVersionCode. It builds a plain read of the firmware
     * version characteristic that reports to the given callback.
     */
    internal fun versionRequest(callback: GattRequest.Callback): GattRequest = GattRequest.newInstance().apply {
        serviceUUID = UUIDInfo.SERVICE_DEVICE_INFO
        characteristicUUID = UUIDInfo.CHARACTERISTIC_FW_VERSION
        type = GattRequest.RequestType.READ
        this.callback = callback
    }

    fun getDeviceVersion(name: String, cb: (status: Boolean, data: ByteArray?, version: String, bleName: String) -> Unit) {
        checkInit()
        // An unknown name answers at once with "not found" and leaves the stored callback and name
        // untouched.
        val node = MeshDeviceManager.getDeviceByName(name) ?: return cb(false, null, "not found", "")
        callback = cb
        bleName = node.bleName ?: ""
        // Reads at once when logged in through this very node; otherwise it connects by mesh
        // address and waits for the connection event.
        if (MeshService.getInstance().isProxyLogin && MeshService.getInstance().directConnectedNodeAddress == node.meshAddress) readVersion()
        else MeshService.getInstance().startGattConnection(GattConnectionParameters(ConnectionFilter(ConnectionFilter.TYPE_MESH_ADDRESS, node.meshAddress)))
    }

    private fun readVersion() {
        val request = versionRequest(object : GattRequest.Callback {
            override fun success(request: GattRequest, obj: Any?) {
                val data = obj as? ByteArray
                // Each byte is printed unsigned and the values are joined with dots, so bytes 0x01
                // 0x02 0xA0 give "1.2.160". A result that is not a byte array reports failure with
                // "failed".
                finish(data != null, data, data?.joinToString(".") { (it.toInt() and 0xFF).toString() } ?: "failed")
            }

            override fun error(request: GattRequest, errorMsg: String) = finish(false, null, errorMsg)

            override fun timeout(request: GattRequest): Boolean {
                finish(false, null, "timeout")
                return false
            }
        })
        // When the request cannot be sent, the caller hears "not connected" at once.
        if (!MeshService.getInstance().sendGattRequest(request)) finish(false, null, "not connected")
    }

    private fun finish(status: Boolean, data: ByteArray?, version: String) {
        // A second result for the same request finds callback null and is dropped.
        val cb = callback ?: return
        callback = null
        MeshServiceHelper.autoConnect()
        cb(status, data, version, bleName)
    }

    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener(GattConnectionEvent.EVENT_TYPE_CONNECT_SUCCESS, eventListener)
        MeshCore.getInstance().addEventListener(GattConnectionEvent.EVENT_TYPE_CONNECT_FAIL, eventListener)
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        callback = null
    }

    override fun onEvent(event: Event<String>) {
        if (callback == null) return
        // Only the two connection events are registered, so anything other than connect success is
        // a connect failure and is reported as "timeout".
        if (event.type == GattConnectionEvent.EVENT_TYPE_CONNECT_SUCCESS) readVersion() else finish(false, null, "timeout")
    }
}
