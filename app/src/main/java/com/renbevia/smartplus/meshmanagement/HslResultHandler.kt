package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class HslResultHandler(private val starter: HslCommandStarter, private val command: MeshCommand): (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit {
    override fun invoke(success: Boolean, nodeInfo: NodeInfo, first: Int, second: Int, third: Int, fourth: Int)
    {
        // The fourth value is dropped, and componentName is passed instead of nodeInfo.name.
        starter.engine.onHslResult(
            starter.onCompletion
            , command,success,starter.componentName,first,second,third
        )
    }
}
