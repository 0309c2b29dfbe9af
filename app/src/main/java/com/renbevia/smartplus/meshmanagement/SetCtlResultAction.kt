package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

@OptIn(ExperimentalUnsignedTypes::class)
class SetCtlResultAction(
    private val action: SetCtlAction,
    private val command: MeshCommand
) : ((Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit) {
    /**
     * Forwards the device reply to the engine. nodeInfo is ignored, and the present values are passed
     * before the target ones.
     */
    override fun invoke(
        callbackSuccess: Boolean,
        nodeInfo: NodeInfo,
        presentLightness: Int,
        targetLightness: Int,
        presentTemperature: Int,
        targetTemperature: Int,
        remainingTime: Int
    ) {
        action.engine.onCtlResult(action.onCompletion, command, callbackSuccess, action.componentName, presentLightness, presentTemperature,targetLightness,targetTemperature,remainingTime)
    }
}
