/*
 * Runs once a node has been kicked out and restarts force provisioning with the handler's stored
 * device details and callback.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class KickOutAfterForceProvision(private val handler: ForceProvisionResultHandler, private val node: NodeInfo) : () -> Unit
{
    override fun invoke()
    {
        handler.engine.forceProvisionDevice(handler.roomName, handler.uuid, handler.deviceName, handler.onCompletion)
    }
}
