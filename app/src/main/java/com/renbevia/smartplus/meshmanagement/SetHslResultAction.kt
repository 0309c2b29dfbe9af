package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

@OptIn(ExperimentalUnsignedTypes::class)
class SetHslResultAction(
    private val action: SetHslAction,
    private val command: MeshCommand
) : ((Boolean, NodeInfo, Int, Int, Int, Int) -> Unit) {
    /**
     * Forwards the target hue, saturation and lightness to the engine. nodeInfo and remainingTime are
     * not passed on.
     */
    override fun invoke(
        callbackSuccess: Boolean,
        nodeInfo: NodeInfo,
        targetHue: Int,
        targetSaturation: Int,
        targetLightness: Int,
        remainingTime: Int
    ) {
        action.engine.onHslResult(action.onCompletion, command, callbackSuccess, action.componentName, targetHue, targetSaturation,targetLightness)
    }
}
