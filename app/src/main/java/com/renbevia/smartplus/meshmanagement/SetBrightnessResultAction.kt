package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

@OptIn(ExperimentalUnsignedTypes::class)
class SetBrightnessResultAction(
    private val action: SetBrightnessAction,
    private val command: MeshCommand
) : ((Boolean, NodeInfo, Int, Int, Int) -> Unit) {
    /**
     * Forwards the device reply to the engine. nodeInfo is not used, and the target lightness is
     * passed before the present one.
     */
    override fun invoke(
        callbackSuccess: Boolean,
        nodeInfo: NodeInfo,
        presentLightness: Int,
        targetLightness: Int,
        remainingTime: Int
    ) {
        action.engine.onLightnessResult(action.onCompletion, command, callbackSuccess, action.componentName, targetLightness, presentLightness, remainingTime)
    }
}
