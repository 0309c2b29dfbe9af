/*
 * Turns each provisioning state from the library into one or more engine provisioning statuses for
 * a single command. In every branch, each status goes first to the caller's optional onCompletion,
 * together with the command, and then to the engine's dispatchProvisionStatusChangeHandler, always
 * in that order. It keeps no state of its own: the callback and the engine are read from the
 * ProvisionDeviceAction it was built with.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.utils.logfile.FileWrite

@OptIn(ExperimentalUnsignedTypes::class)
class ProvisionDeviceStatusAction(
    private val action: ProvisionDeviceAction,
    private val command: MeshCommand
) : (MeshDeviceManager.ProvisionState, String?) -> Unit {
    /**
     * name is read only in the failure branch, where it is written to the log file; a null name is
     * written as the text null.
     */
    override fun invoke(status: MeshDeviceManager.ProvisionState, name: String?) {
        when(status) {
            // All five failure states collapse into one FAILED status, so which stage failed shows
            // only in the log.
            MeshDeviceManager.ProvisionState.PROVISION_FAILED, MeshDeviceManager.ProvisionState.BIND_FAILED,MeshDeviceManager.ProvisionState.DEVICE_NOT_FOUND,MeshDeviceManager.ProvisionState.ADD_GROUP_TIMEOUT,MeshDeviceManager.ProvisionState.ADD_GROUP_FAILED -> {
                // status.name is the enum constant's name, logged at error level before any
                // callback runs.
                LogHelper.e(TLMeshEngine.TAG, "-----${status.name}-----")
                FileWrite.getInstance().save("Provision Device error->"+status+".name,msg->"+name, FileWrite.Level.ERROR)
                // onCompletion may be null, and then only the engine dispatch below runs for this
                // status.
                action.onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value)
                // The engine handler is passed only the status value, without the command.
                action.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value)
            }
            // One library start event is reported as two statuses, STARTED then IN_PROGRESS,
            // always in that order.
            MeshDeviceManager.ProvisionState.PROVISION_START -> {
                action.onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value)
                action.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value)
                action.onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_IN_PROGRESS.value)
                action.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_IN_PROGRESS.value)
            }
            // Adding to the group is treated as the final step and is reported as CONNECTING,
            // SUCCESS and FINALIZE back to back.
            MeshDeviceManager.ProvisionState.ADD_GROUP_SUCCESS -> {
                // SUCCESS and FINALIZE are sent only from this branch; no other library state
                // produces them.
                action.onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value)
                action.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value)
                action.onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value)
                action.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value)
                action.onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value)
                action.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value)
            }
            else -> {
                // Every library state not matched above is reported as INTERMEDIATE, whatever step
                // it stands for.
                action.onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value)
                action.engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value)
            }
        }
    }
}
