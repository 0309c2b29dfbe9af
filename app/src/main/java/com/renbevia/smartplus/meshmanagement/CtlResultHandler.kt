package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class CtlResultHandler(private val starter: CtlCommandStarter, private val command: MeshCommand): (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit {
    override fun invoke(success: Boolean, nodeInfo: NodeInfo, presentLightness: Int, targetLightness: Int, presentTemp: Int, targetTemp: Int, remainingTime: Int) {
        // This passes componentName, not nodeInfo.name. The values go on in the order present
        // lightness, present temperature, target lightness, target temperature, remaining time.
        starter.engine.onCtlResult(
            starter.onCompletion
            , command,success,starter.componentName,presentLightness,presentTemp,targetLightness,targetTemp,remainingTime
        )
    }
}
