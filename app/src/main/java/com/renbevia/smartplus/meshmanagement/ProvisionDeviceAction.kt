/*
 * Starts provisioning a mesh device, identified by its UUID, into the group for a room, after
 * logging the request to the log file and to logcat. It passes the library a
 * ProvisionDeviceStatusAction built from this action and the command, so later progress reaches
 * onCompletion and the engine through that object.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

@OptIn(ExperimentalUnsignedTypes::class)
class ProvisionDeviceAction(val engine: TLMeshEngine, private val deviceName: String, private val uuid: UUID, private val roomName: String, val onCompletion: MeshDidReceiveMessageCallback?) : (MeshCommand) -> Pair<MeshState, String>  {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        FileWrite.getInstance().save("Provision Device ->"+deviceName+" uuid -> "+uuid+" to Room["+roomName+"]", FileWrite.Level.ERROR)
        LogHelper.i(TLMeshEngine.TAG, "provision Device ->"+ deviceName + " uuid -> "+ uuid + " to Room["+ roomName  + "]")
        // engine.config must be set before this runs, or the !! throws.
        MeshDeviceManager.provisionDeviceToGroup(roomName, uuid.toString(), deviceName, engine.config!!.isLDCValue, ProvisionDeviceStatusAction(this,command))

        // ENGINE_SUCCESS means only that provisioning was handed to the library; failures arrive
        // later through the status callback.
        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
