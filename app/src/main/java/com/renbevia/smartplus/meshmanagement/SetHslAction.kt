/*
 * Starts a hue, saturation and lightness change on a named component. invoke returns only whether
 * the library accepted the request. SetHslResultAction later forwards the device's target values
 * to the engine.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.manager.MeshComponentManager

@OptIn(ExperimentalUnsignedTypes::class)
class SetHslAction(val engine: TLMeshEngine, val componentName: String, private val color: Int, private val sat: Int, private val lightness: Int, val onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?) : (MeshCommand) -> Pair<MeshState, String>  {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // Only lightness is converted from the server range. Color and sat are sent unchanged.
        var canExecute = MeshComponentManager.setHSL(componentName,color,sat,engine.convertBrightnessByRangeFromServer(lightness),true,250,0, SetHslResultAction(this,command))

        if(canExecute) {
            if(engine.isTracingAck && engine.isTracing) {
                // The unconverted server lightness is echoed here, not the rescaled value sent.
                engine.onHslResult(onCompletion, command, true, componentName, color, sat,lightness)
            }
            return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // Unlike the other set actions, a refusal reports the requested values, not zeros.
            engine.onHslResult(onCompletion, command, false, componentName, color, sat,lightness)
            return Pair(MeshState.ENGINE_ERR_INVALID_STATE,"cmd busy")
        }
    }
}
