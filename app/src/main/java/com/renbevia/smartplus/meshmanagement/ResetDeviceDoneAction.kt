/*
 * Runs when the kick-out started by ResetDeviceAction finishes and reports that command's result
 * to the engine.
 */
package com.renbevia.smartplus.meshmanagement

@OptIn(ExperimentalUnsignedTypes::class)
class ResetDeviceDoneAction(
    private val action: ResetDeviceAction,
    private val command: MeshCommand
) : (() -> Unit) {
    override fun invoke() {
        // It always reports ENGINE_SUCCESS because the callback gets no outcome to check.
        action.engine.onCmdStatusResult(action.onCompletion, command, MeshState.ENGINE_SUCCESS)
    }
}
