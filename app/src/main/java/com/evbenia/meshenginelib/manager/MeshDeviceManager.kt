/*
 * Looks up nodes of the attached mesh by name, provisions a scanned device and then adds it to a
 * group, and sends simple on/off and lightness messages to a node by name. Provisioning reports
 * every stage through one callback. The pause flag is checked only after the provision step
 * succeeds, so the group step is parked in pausedStep and later run by resumeProvision. onRelease
 * clears both pieces of pause state. Every lookup gives null or false when no mesh is attached.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.Checker
import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.apihelper.MeshProvisionHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.ble.GattRequest
import com.telink.ble.mesh.core.message.MeshMessage
import com.telink.ble.mesh.core.message.generic.OnOffSetMessage
import com.telink.ble.mesh.core.message.lighting.LightnessSetMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import java.util.UUID

/** The devices (nodes) of the current mesh: lookup, provisioning into a group, test switching. */
object MeshDeviceManager : BaseHelper() {

    enum class ProvisionState {
        PROVISION_START, PROVISION_PAUSED, PROVISION_FAILED, BIND_FAILED, DEVICE_NOT_FOUND,
        ADD_GROUP_TIMEOUT, ADD_GROUP_FAILED, ADD_GROUP_SUCCESS
    }

    /**
     * Read once per provisioning, after the provision step reports success. A pause requested
     * before that moment holds this device's group step, and one requested later does not.
     */
    private var pauseRequested = false
    /**
     * Holds at most one parked group step, so a second paused provisioning overwrites the first
     * one's step.
     */
    private var pausedStep: (() -> Unit)? = null

    fun getDeviceByName(name: String): NodeInfo? =
        if (MeshCore.getInstance().isAttachMesh()) MeshCore.getInstance().getCurrentMeshInfo().getDeviceByName(name) else null

    fun existDeviceByName(name: String): Boolean = getDeviceByName(name) != null

    /**
     * Unknown and offline devices both give false, because a null node makes the comparison false.
     */
    fun isDeviceOnline(name: String): Boolean = getDeviceByName(name)?.isOffline == false

    /**
     * Provisions and binds the scanned device (uuid as from UUID.nameUUIDFromBytes of its 16-byte uuid),
     * then puts it into the group. A pause requested meanwhile holds it before the group step until
     * resumeProvision().
     */
    fun provisionDeviceToGroup(groupName: String, uuid: String, deviceName: String, isLDC: Boolean, cb: (ProvisionState, String?) -> Unit) {
        checkInit()
        // A process-wide flag set before provisioning starts; it keeps this call's value
        // afterwards.
        Checker.IS_LDC_VALUE = isLDC
        cb(ProvisionState.PROVISION_START, deviceName)
        MeshProvisionHelper.provision(UUID.fromString(uuid), deviceName) { failure ->
            if (failure != null) {
                // DEVICE_NOT_FOUND reports the uuid that was searched for, and every other failure
                // reports deviceName; no group step follows a failure.
                cb(failure, if (failure == ProvisionState.DEVICE_NOT_FOUND) uuid else deviceName)
                return@provision
            }
            val addToGroup = {
                MeshGroupHelper.addDevice(groupName, deviceName,
                    onSuccess = { cb(ProvisionState.ADD_GROUP_SUCCESS, deviceName) },
                    onFailed = { cb(ProvisionState.ADD_GROUP_FAILED, deviceName) })
            }
            // The group step is wrapped in a lambda so that it can either run now or be parked
            // until resumeProvision.
            if (pauseRequested) {
                pausedStep = addToGroup
                cb(ProvisionState.PROVISION_PAUSED, deviceName)
            } else addToGroup()
        }
    }

    fun requirePauseProvision() {
        pauseRequested = true
    }

    fun resumeProvision() {
        pauseRequested = false
        // Clears pausedStep before invoking it, so a second call cannot run the same group step
        // twice. With nothing parked, the call only lowers the flag.
        pausedStep?.also { pausedStep = null }?.invoke()
    }

    /** Reads the firmware version of the directly connected device (e.g. the one just provisioned). */
    fun readVersionCode(callback: GattRequest.Callback) {
        // When the request cannot be sent, the given callback is never called, and this warning is
        // the only trace.
        if (!MeshService.getInstance().sendGattRequest(MeshVersionRequestManager.versionRequest(callback))) {
            LogHelper.w(TAG, "readVersionCode: not connected")
        }
    }

    private fun sendTo(name: String, build: (address: Int, appKeyIndex: Int) -> MeshMessage) {
        // An unknown name or a detached mesh only logs a warning and sends nothing.
        val node = getDeviceByName(name) ?: return LogHelper.w(TAG, "no device $name")
        // Addresses the node's primary element (meshAddress) with the mesh's default app key
        // index.
        MeshService.getInstance().sendMeshMessage(build(node.meshAddress, MeshCore.getInstance().getCurrentMeshInfo().getDefaultAppKeyIndex()))
    }

    /**
     * Sends on/off value 1; the next method sends the same message with 0.
     */
    fun turnOnSwitchComponent(name: String) = sendTo(name) { a, k -> OnOffSetMessage.getSimple(a, k, 1, false, 0) }

    fun turnOffSwitchComponent(name: String) = sendTo(name) { a, k -> OnOffSetMessage.getSimple(a, k, 0, false, 0) }

    /**
     * Lightness 0xFFFF is the top of the 16-bit lightness range, and 0 below is off.
     */
    fun turnOnComponentByBlinking(name: String) = sendTo(name) { a, k -> LightnessSetMessage.getSimple(a, k, 0xFFFF, false, 0) }

    fun turnOffComponentByBlinking(name: String) = sendTo(name) { a, k -> LightnessSetMessage.getSimple(a, k, 0, false, 0) }

    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
        pauseRequested = false
        pausedStep = null
    }

    override fun onEvent(event: Event<String>) {
    }
}
