/*
 * Starts a lightness and colour-temperature change on a named component, in the same way as the
 * brightness action. invoke returns only whether the library accepted it. SetCtlResultAction later
 * forwards the device's present and target values.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshComponentManager

@OptIn(ExperimentalUnsignedTypes::class)
class SetCtlAction(val engine: TLMeshEngine, val componentName: String, private val lightness: Int, private val temp: Int, val onCompletion: ((MeshCommand, Int, String, Int, Int, Int, Int, Int) -> Unit)?) : (MeshCommand) -> Pair<MeshState, String>  {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // Lightness is rescaled and temp is sent unchanged. The 0 that follows temp and the 250
        // are passed as they stand.
        var canExecute = MeshComponentManager.setCTL(componentName,engine.convertBrightnessByRangeFromServer(lightness),temp,0,true,250,0, SetCtlResultAction(this,command))

        if(canExecute) {
            if(engine.isTracingAck && engine.isTracing) {
                // This reports the requested lightness and temp as both present and target values.
                engine.onCtlResult(onCompletion, command, true, componentName, lightness, temp,lightness,temp,0)
            }
            return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // On refusal, failure is reported with every value set to zero.
            engine.onCtlResult(onCompletion, command, false, componentName, 0, 0,0,0,0)
            return Pair(MeshState.ENGINE_ERR_INVALID_STATE,"cmd busy")
        }
    }
}
