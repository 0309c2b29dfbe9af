/*
 * Forwards a device's on/off reply to the engine, labelled with its command and the action's
 * device name.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

@OptIn(ExperimentalUnsignedTypes::class)
class SetOnOffResultAction(
    private val action: SetOnOffAction,
    private val command: MeshCommand
) : ((Boolean, NodeInfo, Int) -> Unit) {
    override fun invoke(callbackSuccess: Boolean, nodeInfo: NodeInfo, power: Int) {
        // nodeInfo is dropped, and power is passed on unchanged.
        action.engine.onOnOffResult(action.onCompletion, command, callbackSuccess, action.deviceName, power)
    }
}
