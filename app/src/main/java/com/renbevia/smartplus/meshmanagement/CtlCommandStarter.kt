/*
 * Starts a CTL read for one component and returns a status right away. CtlResultHandler later
 * passes the reading to the engine with the same command and callback.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshComponentManager

class CtlCommandStarter(internal val engine : TLMeshEngine, internal val componentName: String, internal val onCompletion: ((MeshCommand, Int, String, Int, Int, Int, Int, Int) -> Unit)?): (MeshCommand) -> Pair<MeshState, String> {
    override fun invoke(command: MeshCommand): Pair<MeshState, String>
    {
        return if (MeshComponentManager.getCTL(componentName, CtlResultHandler(this, command)))
        {
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        }
        else
        {
            // If getCTL refuses to start, the callback is still reached through the engine, as a
            // failure with five zero values.
            engine.onCtlResult(
                onCompletion
                , command,false,componentName,0,0,0,0,0
            )
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
