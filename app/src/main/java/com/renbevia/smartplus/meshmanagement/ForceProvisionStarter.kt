/*
 * Starts provisioning one device into a room's group and returns success right away. Progress and
 * the final state arrive later through ProvisionStateHandler, which reports them to the callback.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

class ForceProvisionStarter(internal val engine : TLMeshEngine, internal val deviceName:String, internal val uuid:UUID,  internal val roomName:String, internal val onCompletion: ((MeshCommand, Int) -> Unit)?): (MeshCommand) -> Pair<MeshState, String> {
    override fun invoke(command: MeshCommand): Pair<MeshState, String>
    {
        FileWrite.getInstance().save("Provision Device ->$deviceName uuid -> $uuid to Room[$roomName]", FileWrite.Level.ERROR)
        LogHelper.i(TLMeshEngine.TAG, "provision Device ->$deviceName uuid -> $uuid to Room[$roomName]")
        // engine.config must be set before this runs, because the !! throws when it is null; its
        // isLDCValue is passed to the provisioning call.
        MeshDeviceManager.provisionDeviceToGroup(roomName,uuid.toString(),deviceName,engine.config!!.isLDCValue,ProvisionStateHandler(this,command))
        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
