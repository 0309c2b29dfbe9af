package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class BrightnessResultHandler(private val starter: BrightnessCommandStarter, private val command: MeshCommand): (Boolean, NodeInfo, Int, Int, Int) -> Unit {
    override fun invoke(success: Boolean, nodeInfo: NodeInfo, brightness: Int, second: Int, third: Int)
    {
        // The brightness goes through the server-range conversion. The callback receives
        // nodeInfo.name and the order second, converted brightness, third.
        starter.engine.onLightnessResult(starter.onCompletion
            , command,success,nodeInfo.name,second,
            starter.engine.convertBrightnessByRangeFromServer(brightness,true),third)
    }
}
