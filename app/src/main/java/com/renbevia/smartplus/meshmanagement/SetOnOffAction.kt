/*
 * Same flow as SetOnOffNoAckAction, except that it passes true as the third setOnOff argument and
 * routes the device's reply through SetOnOffResultAction.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshComponentManager

@OptIn(ExperimentalUnsignedTypes::class)
class SetOnOffAction(val engine: TLMeshEngine, val deviceName: String, private val state: Boolean, val onCompletion: ((MeshCommand, Int, String, Int) -> Unit)?) : (MeshCommand) -> Pair<MeshState, String>  {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // The reply's on/off value is reported through SetOnOffResultAction.
        return if (MeshComponentManager.setOnOff(deviceName, state, true, 250, 0, SetOnOffResultAction(this, command))) {
            // With both tracing flags set, the requested state is reported at once, before any
            // reply: 1 for on, 0 for off.
            if (engine.isTracingAck && engine.isTracing) {
                engine.onOnOffResult(onCompletion, command, true, deviceName, if (state) 1 else 0)
            }
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            engine.onOnOffResult(onCompletion, command, false, deviceName, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
