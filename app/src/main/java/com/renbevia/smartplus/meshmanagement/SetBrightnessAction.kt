/*
 * Starts a lightness change on a named mesh component and reports the outcome to the engine.
 * invoke returns only whether the library accepted the request. The device's later reply comes
 * back through SetBrightnessResultAction.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshComponentManager

@OptIn(ExperimentalUnsignedTypes::class)
class SetBrightnessAction(val engine: TLMeshEngine, val componentName: String, private val lightness: Int, val onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?) : (MeshCommand) -> Pair<MeshState, String>  {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // Only the lightness is rescaled from the server range. The result callback ties this
        // action to the command.
        var canExecute = MeshComponentManager.setLightness(componentName,engine.convertBrightnessByRangeFromServer(lightness),true,250,0, SetBrightnessResultAction(this,command))

        if(canExecute) {
            // With both tracing flags set, a success echoing the requested lightness is reported
            // at once.
            if(engine.isTracingAck && engine.isTracing) {
                engine.onLightnessResult(onCompletion, command, true, componentName, lightness, lightness,0)
            }
            return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // A refused request reports failure with zeros.
            engine.onLightnessResult(onCompletion, command, false, componentName, 0, 0,0)
            return Pair(MeshState.ENGINE_ERR_INVALID_STATE,"cmd busy")
        }
    }
}
