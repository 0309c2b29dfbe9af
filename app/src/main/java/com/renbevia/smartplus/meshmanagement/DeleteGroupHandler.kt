package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * The [DeleteGroupHandler] class defines operation of delete group data
 *
 * @property engine the engine [TLMeshEngine] object
 *
 * @property groupName the name of group
 *
 * @property onCompletion callback that receives the command result
 *
 * */
class DeleteGroupHandler(
    private val engine: TLMeshEngine,
    private val groupName: String,
    private val onCompletion: ((MeshCommand, Int) -> Unit)
) : (MeshCommand) -> Pair<MeshState, String> {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        FileWrite.getInstance().save("del group ->${groupName}", FileWrite.Level.DEBUG)
        // deleteGroup returns whether the deletion started. The first callback reports
        // RESET_DEVICE without notifying onCompletion. The second reports the outcome: true means
        // success, false means a timeout.
        return if (MeshGroupManager.deleteGroup(groupName, {
            engine.onCmdStatusResult(null, MeshCommand.RESET_DEVICE, MeshState.ENGINE_SUCCESS)
            }, {
                if (it) {
                    engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_SUCCESS)
                } else {
                    engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_TIME_OUT)
                }
            }))
                // Means only that the deletion started. The final result reaches onCompletion
                // later.
                Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        else {
            // If the deletion fails to start, onCompletion is notified at once and the same state
            // is also returned.
            engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_ERR_INVALID_STATE)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE,
                "start failed")
        }

    }

}
