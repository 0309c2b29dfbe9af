/*
 * Provisioning runs in two steps driven by MeshService events. provision checks that the uuid
 * names an unprovisioned device from MeshDeviceSearchHelper's scan and starts provisioning at the
 * mesh's provisionIndex; on provision success the new node is added and saved and binding starts,
 * and bind success stores its composition data and completes. Any failure ends through finish with
 * its ProvisionState, and a bind failure also kicks the half-added node out. finish always
 * reconnects and clears state before calling back.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager.ProvisionState
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkotabase.DeviceType
import com.telink.ble.mesh.entity.BindingDevice
import com.telink.ble.mesh.entity.ProvisioningDevice
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.BindingEvent
import com.telink.ble.mesh.foundation.event.ProvisioningEvent
import com.telink.ble.mesh.foundation.parameter.BindingParameters
import com.telink.ble.mesh.foundation.parameter.ProvisioningParameters
import java.util.UUID

/** Adds a scanned unprovisioned device to the current mesh: provisioning, then key binding. */
object MeshProvisionHelper : BaseHelper() {
    /** null: provisioned and bound */
    private var callback: ((ProvisionState?) -> Unit)? = null
    private var deviceName = ""
    private var bleName: String? = null
    private var node: NodeInfo? = null

    /**
     * Collapses the result to a boolean: true only when provision ends with no failure state.
     */
    fun addProvisionNode(uuid: UUID, deviceName: String, cb: (Boolean) -> Unit) = provision(uuid, deviceName) { cb(it == null) }

    fun provision(uuid: UUID, deviceName: String, cb: (ProvisionState?) -> Unit) {
        checkInit()
        // The uuid must be the one MeshDeviceSearchHelper reported, since devices are stored under
        // that string.
        val advertisingDevice = MeshDeviceSearchHelper.getDeviceInfoByUUID(uuid.toString())
        val dualDevice = advertisingDevice?.let { UnProvisionHelper.validateDevice(it) }
        // Devices whose type is not mesh unprovisioned are refused.
        if (advertisingDevice == null || dualDevice == null || dualDevice.deviceType != DeviceType.MESH_UNPROVISIONED.type) {
            LogHelper.w(TAG, "device not found: $uuid")
            return cb(ProvisionState.DEVICE_NOT_FOUND)
        }
        callback = cb
        this.deviceName = deviceName
        // Stored so the node record made on success can carry the advertised name.
        bleName = advertisingDevice.device.name
        // provisionIndex is the next free unicast address; import_ and provisioning success both
        // advance it.
        val address = MeshCore.getInstance().getCurrentMeshInfo().provisionIndex
        if (!MeshService.getInstance().startProvisioning(
                ProvisioningParameters(ProvisioningDevice(advertisingDevice.device, dualDevice.deviceUUID, address)))
        ) finish(ProvisionState.PROVISION_FAILED)
    }

    private fun finish(failure: ProvisionState?) {
        LogHelper.i(TAG, "provision $deviceName end: ${failure ?: "success"}")
        val cb = callback
        callback = null
        node = null
        MeshServiceHelper.autoConnect()
        cb?.invoke(failure)
    }

    override fun onInit(eventListener: EventListener<String>) {
        listOf(ProvisioningEvent.EVENT_TYPE_PROVISION_SUCCESS, ProvisioningEvent.EVENT_TYPE_PROVISION_FAIL,
            BindingEvent.EVENT_TYPE_BIND_SUCCESS, BindingEvent.EVENT_TYPE_BIND_FAIL
        ).forEach { MeshCore.getInstance().addEventListener(it, eventListener) }
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        callback = null
        node = null
    }

    override fun onEvent(event: Event<String>) {
        // Events outside a provisioning run are ignored.
        if (callback == null) return
        val meshInfo = MeshCore.getInstance().getCurrentMeshInfo()
        when (event.type) {
            ProvisioningEvent.EVENT_TYPE_PROVISION_SUCCESS -> {
                val device = (event as ProvisioningEvent).provisioningDevice
                val newNode = NodeInfo().apply {
                    name = deviceName
                    meshAddress = device.unicastAddress
                    deviceUUID = device.deviceUUID
                    deviceKey = device.deviceKey
                    // Without capability data the node counts one element.
                    elementCnt = device.deviceCapability?.eleNum?.toInt() ?: 1
                    bleName = this@MeshProvisionHelper.bleName
                }
                node = newNode
                meshInfo.nodes.add(newNode)
                // Reserves one address per element; e.g. a node at 6 with 3 elements moves
                // provisionIndex to 9.
                meshInfo.provisionIndex = newNode.meshAddress + newNode.elementCnt
                // Saved before binding, so the node is in the file even if binding fails; the bind
                // failure branch then removes it.
                meshInfo.saveOrUpdate(MeshCore.getInstance().context)
                val binding = BindingDevice(newNode.meshAddress, newNode.deviceUUID, meshInfo.getDefaultAppKeyIndex())
                if (!MeshService.getInstance().startBinding(BindingParameters(binding))) finish(ProvisionState.BIND_FAILED)
            }
            ProvisioningEvent.EVENT_TYPE_PROVISION_FAIL -> finish(ProvisionState.PROVISION_FAILED)
            BindingEvent.EVENT_TYPE_BIND_SUCCESS -> {
                node?.apply {
                    compositionData = (event as BindingEvent).bindingDevice.compositionData
                    compositionDataStatus = 1
                    setOnOff(1)
                }
                meshInfo.saveOrUpdate(MeshCore.getInstance().context)
                finish(null)
            }
            BindingEvent.EVENT_TYPE_BIND_FAIL -> {
                // node is read before finish clears it; kickOut resets the node and drops it after
                // its delay.
                node?.let { MeshKickOutHelper.kickOut(it) {} }
                finish(ProvisionState.BIND_FAILED)
            }
        }
    }
}
