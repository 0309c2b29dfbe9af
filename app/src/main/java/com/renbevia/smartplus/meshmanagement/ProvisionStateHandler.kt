/*
 * Turns each provisioning state from the mesh library into an engine provisioning status. Every
 * branch reports the same value twice: first to the command's own callback, which is skipped when
 * it is null, and then to the engine's provision status dispatcher. Failure states and unlisted
 * states are also written to the log file with the state name and message.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.utils.logfile.FileWrite

class ProvisionStateHandler(private val starter: ForceProvisionStarter, private val command: MeshCommand) : (MeshDeviceManager.ProvisionState, String?) -> Unit {
    override fun invoke(state: MeshDeviceManager.ProvisionState, msg: String?)
    {
        when(state)
        {
            MeshDeviceManager.ProvisionState.PROVISION_START ->
            {
                starter.onCompletion?.invoke(command,
                    MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value
                )
                starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value)
            }
            MeshDeviceManager.ProvisionState.PROVISION_PAUSED ->
            {
                starter.onCompletion?.invoke(command,
                    MeshProvisionState.ENGINE_PROVISION_PAUSED.value
                )
                starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_PAUSED.value)
            }
            // These four failure states all lead to the same result, so a provisioning, binding or
            // group-join failure looks the same to callers. Only the logged state name tells them
            // apart.
            MeshDeviceManager.ProvisionState.PROVISION_FAILED,
            MeshDeviceManager.ProvisionState.BIND_FAILED,
            MeshDeviceManager.ProvisionState.ADD_GROUP_TIMEOUT,
            MeshDeviceManager.ProvisionState.ADD_GROUP_FAILED ->
            {
                 // msg may be null, and the template then writes the text null into the log.
                 FileWrite.getInstance().save("Provision Device error->${state.name},msg->$msg", FileWrite.Level.ERROR)
                 starter.onCompletion?.invoke(command,
                     MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value
                 )
                    starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value)
            }
            // A device that is not found gets its own status, separate from the general failure
            // above.
            MeshDeviceManager.ProvisionState.DEVICE_NOT_FOUND ->
            {
                FileWrite.getInstance().save("Provision Device error->${state.name},msg->$msg", FileWrite.Level.ERROR)
                starter.onCompletion?.invoke(command,
                    MeshProvisionState.ENGINE_PROVISION_INVALID_DEVICE.value
                )
                starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_INVALID_DEVICE.value)
            }
            // Joining the group is reported as three statuses in a row: connecting, then success,
            // then finalize. Each goes to the callback and then to the dispatcher before the next
            // one is sent.
            MeshDeviceManager.ProvisionState.ADD_GROUP_SUCCESS ->
            {
                starter.onCompletion?.invoke(command,
                    MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value
                )
                starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value)
                starter.onCompletion?.invoke(command,
                    MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value
                )
                starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value)
                starter.onCompletion?.invoke(command,
                    MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value
                )
                starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value)
            }
            else ->
            {
                // Any state not listed above becomes an intermediate status and is still logged at
                // the ERROR level.
                FileWrite.getInstance().save("Provision Device ->${state.name},msg->$msg", FileWrite.Level.ERROR)
                starter.onCompletion?.invoke(command,
                    MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value
                )
                starter.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value)
            }
        }
    }
}
