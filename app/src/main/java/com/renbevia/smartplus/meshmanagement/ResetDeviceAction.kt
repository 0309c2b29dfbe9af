package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager

@OptIn(ExperimentalUnsignedTypes::class)
class ResetDeviceAction(val engine: TLMeshEngine, private val deviceName: String, val onCompletion: MeshDidReceiveMessageCallback) : (MeshCommand) -> Pair<MeshState, String>  {
    /**
     * The device must be found by name, or the !! throws before kick-out starts. The result is
     * reported later by ResetDeviceDoneAction.
     */
    override fun invoke(p1: MeshCommand): Pair<MeshState, String> {
        val doneAction = ResetDeviceDoneAction(this,p1)
        // The kick-out delay keeps the library's default value
        MeshKickOutHelper.kickOut(MeshDeviceManager.getDeviceByName(deviceName)!!) { doneAction() }

        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
