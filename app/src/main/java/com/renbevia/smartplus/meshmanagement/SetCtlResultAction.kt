package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

@OptIn(ExperimentalUnsignedTypes::class)
class SetCtlResultAction(
    private val action: SetCtlAction,
    private val command: MeshCommand
) : ((Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit) {
    /**
     * Forwards the device reply to the engine. nodeInfo is ignored, and maxGeneration is passed
     * before the target temperature and lightness.
     */
    override fun invoke(
        callbackSuccess: Boolean,
        nodeInfo: NodeInfo,
        maxGeneration: Int,
        targetLightness: Int,
        targetTemperature: Int,
        exopcode: Int,
        remainingTime: Int
    ) {
        action.engine.onCtlResult(action.onCompletion, command, callbackSuccess, action.componentName, maxGeneration, targetTemperature,targetLightness,exopcode,remainingTime)
    }
}
