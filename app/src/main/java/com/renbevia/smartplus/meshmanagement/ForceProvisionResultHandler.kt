/*
 * Handles the outcome of a force-provision attempt. Only the message "The device exists in the
 * mesh" leads to recovery: the node whose stored UUID bytes give the same name-based UUID is
 * kicked out of the mesh. KickOutAfterForceProvision then starts provisioning again with the same
 * name, UUID, room and callback. Any other outcome is logged and reported as a provisioning
 * failure.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

class ForceProvisionResultHandler(internal val engine: TLMeshEngine, internal val deviceName:String, internal val uuid:UUID,  internal val roomName:String, internal val onCompletion: ((MeshCommand, Int) -> Unit)?): (MeshCommand, Pair<MeshState, String>) -> Unit {
    override fun invoke(command: MeshCommand, pair: Pair<MeshState, String>)
    {
        // The match is exact after trimming, so any other wording of the message goes to the
        // failure branch.
        if (pair.second?.trim() == "The device exists in the mesh")
        {
            FileWrite.getInstance().save("Device existed -> $deviceName uuid -> $uuid to Room[$roomName]", FileWrite.Level.ERROR)
            // Kick the already provisioned node out of the mesh, then provision it again
            MeshDeviceHelper.getAllDevice().firstOrNull { UUID.nameUUIDFromBytes(it.deviceUUID).toString() == uuid.toString() }.let {
                // If no node matches, provisioning is reported as failed.
                if (it != null) MeshKickOutHelper.kickOut(it) { KickOutAfterForceProvision(this, it).invoke() }
                else engine.onProvisionResult(onCompletion, command, MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED)
            }
        }
        else
        {
            LogHelper.e(TLMeshEngine.TAG, "error came from the forceProvisionDevice that the pair is $pair")
            engine.onProvisionResult(onCompletion,command,
                MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED
            )
        }
    }
}
