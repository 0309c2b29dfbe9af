/*
 * Sends an on/off command to a named device, logging the request to the log file and to logcat
 * first, and returns whether the manager accepted it. The reply handler handed to setOnOff does
 * nothing. Success means only that the command was taken, and what onCompletion hears is the
 * requested state, never a device reply.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.renbevia.smartplus.utils.logfile.FileWrite

internal class SetOnOffNoAckAction(
    private val engine: TLMeshEngine,
    private val deviceName: String,
    private val state: Boolean,
    private val onCompletion: (MeshCommand, Int, String, Int) -> Unit,
) : Function1<MeshCommand, Pair<MeshState, String>> {
    /**
     * The lambda passed to setOnOff ignores its arguments, so a started command reports nothing
     * unless both tracing flags are set.
     */
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // The log-file line is written before sending, so it appears even when the command is
        // refused.
        FileWrite.getInstance().save("$deviceName setOnOff[$state]")
        LogHelper.i(TLMeshEngine.TAG, "setOnOFF ->$deviceName")
        return if (MeshComponentManager.setOnOff(
                deviceName,
                state,
                false,
                250,
                0
            ) { _, _, _ ->
            }) {
            // Report right away only when acknowledgements are being traced
            if (engine.isTracingAck && engine.isTracing) {
                engine.onOnOffResult(onCompletion, command, true, deviceName, if (state) 1 else 0)
            }
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // A rejected command always reports failure with state 0, whatever state was
            // requested.
            engine.onOnOffResult(onCompletion, command, false, deviceName, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
