package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class HslResultHandler(private val starter: HslCommandStarter, private val command: MeshCommand): (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit {
    override fun invoke(success: Boolean, nodeInfo: NodeInfo, hue: Int, saturation: Int, lightness: Int, remainingTime: Int)
    {
        // The remaining time is dropped, and componentName is passed instead of nodeInfo.name.
        starter.engine.onHslResult(
            starter.onCompletion
            , command,success,starter.componentName,hue,saturation,lightness
        )
    }
}
