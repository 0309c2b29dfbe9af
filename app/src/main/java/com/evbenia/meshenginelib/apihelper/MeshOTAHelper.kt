/*
 * Drives one GATT OTA through MeshService and turns its events into progress and a final result.
 * startOta stores the callback and connects to the node by mesh address; progress events update
 * and forward the percentage, and success or fail go through finish, which clears the callback,
 * asks MeshServiceHelper to reconnect and reports. Events after the end or after stopOta find no
 * callback and are dropped.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.entity.ConnectionFilter
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.GattOtaEvent
import com.telink.ble.mesh.foundation.parameter.GattOtaParameters

/** Firmware update of a provisioned node over a direct connection (GATT OTA). */
object MeshOTAHelper : BaseHelper() {
    enum class EventType { SUCCESS, FAILED, PROGRESS }

    private var callback: ((EventType, Int) -> Unit)? = null
    private var progress = 0

    /** cb gets PROGRESS with 0..100, then SUCCESS, or FAILED with the last progress. */
    fun startOta(node: NodeInfo, firmware: ByteArray, cb: (EventType, Int) -> Unit) {
        checkInit()
        // A new run replaces any earlier callback without notifying it.
        callback = cb
        progress = 0
        MeshService.getInstance().startGattOta(GattOtaParameters(ConnectionFilter(ConnectionFilter.TYPE_MESH_ADDRESS, node.meshAddress), firmware))
    }

    fun stopOta() {
        if (callback == null) return
        callback = null
        // stopOta reports nothing to the callback; it idles the service and reconnects.
        MeshService.getInstance().idle(true)
        MeshServiceHelper.autoConnect()
    }

    private fun finish(type: EventType) {
        val cb = callback ?: return
        callback = null
        MeshServiceHelper.autoConnect()
        // Success always reports 100; failure reports the last progress, e.g. 40 after a 40%
        // event.
        cb(type, if (type == EventType.SUCCESS) 100 else progress)
    }

    override fun onInit(eventListener: EventListener<String>) {
        listOf(GattOtaEvent.EVENT_TYPE_OTA_PROGRESS, GattOtaEvent.EVENT_TYPE_OTA_SUCCESS, GattOtaEvent.EVENT_TYPE_OTA_FAIL)
            .forEach { MeshCore.getInstance().addEventListener(it, eventListener) }
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        callback = null
    }

    override fun onEvent(event: Event<String>) {
        when (event.type) {
            GattOtaEvent.EVENT_TYPE_OTA_PROGRESS -> {
                progress = (event as GattOtaEvent).progress
                callback?.invoke(EventType.PROGRESS, progress)
            }
            GattOtaEvent.EVENT_TYPE_OTA_SUCCESS -> finish(EventType.SUCCESS)
            GattOtaEvent.EVENT_TYPE_OTA_FAIL -> finish(EventType.FAILED)
        }
    }
}
