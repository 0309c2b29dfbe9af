/*
 * Command function for reading a component's HSL values. The engine invokes it with a command, and
 * that command is carried into the result handler so the later report names it. A request the
 * manager refuses is reported with zero for all three values and returns ENGINE_ERR_INVALID_STATE.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshComponentManager

class HslCommandStarter(internal val engine : TLMeshEngine, internal val componentName: String, internal val onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?): (MeshCommand) -> Pair<MeshState, String> {
    override fun invoke(command: MeshCommand): Pair<MeshState, String>
    {
        // Results arrive through HslResultHandler; a request not sent is reported at once.
        return if (MeshComponentManager.getHSL(componentName, HslResultHandler(this, command)))
        {
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        }
        else
        {
            engine.onHslResult(onCompletion, command, false, componentName, 0, 0, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
