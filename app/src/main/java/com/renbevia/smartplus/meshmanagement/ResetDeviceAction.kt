package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager

@OptIn(ExperimentalUnsignedTypes::class)
class ResetDeviceAction(val engine: TLMeshEngine, private val deviceName: String, val onCompletion: MeshDidReceiveMessageCallback) : (MeshCommand) -> Pair<MeshState, String>  {
    /**
     * A name no device has returns ENGINE_ERR_NOT_FOUND before kick-out starts. The result is
     * reported later by ResetDeviceDoneAction.
     */
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        val doneAction = ResetDeviceDoneAction(this,command)
        // The kick-out delay keeps the library's default value
        val node = MeshDeviceManager.getDeviceByName(deviceName) ?: return Pair(MeshState.ENGINE_ERR_NOT_FOUND, "not exist device: $deviceName")
        MeshKickOutHelper.kickOut(node) { doneAction() }

        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
