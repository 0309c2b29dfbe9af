/*
 * Runnable that reports one provisioning status to the provision handler, tagged with the
 * PROVISION_DEVICE command string.
 */
package com.renbevia.smartplus.meshmanagement

private class ProvisionStatusChangeRunnable(private val pair: EngineChangeHandlerPair, private val status: Int) : Runnable {
    override fun run() {
        pair.provisionChangedHandler?.invoke(MeshCommand.PROVISION_DEVICE.str, status)
    }
}
