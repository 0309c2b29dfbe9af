/*
 * Runnable that passes an opcode and a state's numeric value to the network handler, if one is
 * set.
 */
package com.renbevia.smartplus.meshmanagement

private class NetworkStatusChangeRunnable(private val pair: EngineChangeHandlerPair, private val opcode: String, private val status: MeshState) : Runnable {
    override fun run() {
        pair.networkChangedHandler?.invoke(opcode, status.value)
    }
}
