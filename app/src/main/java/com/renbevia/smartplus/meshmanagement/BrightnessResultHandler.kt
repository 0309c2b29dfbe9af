package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class BrightnessResultHandler(private val starter: BrightnessCommandStarter, private val command: MeshCommand): (Boolean, NodeInfo, Int, Int, Int) -> Unit {
    override fun invoke(success: Boolean, nodeInfo: NodeInfo, presentLightness: Int, targetLightness: Int, remainingTime: Int)
    {
        // The present lightness goes through the server-range conversion. The callback receives
        // nodeInfo.name and the order target, converted present, remaining time.
        starter.engine.onLightnessResult(starter.onCompletion
            , command,success,nodeInfo.name,targetLightness,
            starter.engine.convertBrightnessByRangeFromServer(presentLightness,true),remainingTime)
    }
}
