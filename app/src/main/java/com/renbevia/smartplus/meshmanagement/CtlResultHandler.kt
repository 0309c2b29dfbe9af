package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class CtlResultHandler(private val starter: CtlCommandStarter, private val command: MeshCommand): (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit {
    override fun invoke(success: Boolean, nodeInfo: NodeInfo, first: Int, second: Int, third: Int, fourth: Int, fifth: Int) {
        // This passes componentName, not nodeInfo.name. The values go on in the order first,
        // third, second, fourth, fifth.
        starter.engine.onCtlResult(
            starter.onCompletion
            , command,success,starter.componentName,first,third,second,fourth,fifth
        )
    }
}
