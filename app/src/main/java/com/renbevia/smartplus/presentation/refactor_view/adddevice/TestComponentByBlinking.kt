/*
 * Makes a mesh node blink by sending it off and on three times through the shared engine, with a
 * half-second wait before each command.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.Constants
import kotlinx.coroutines.delay

/**
 * Suspends for about three seconds in all, from six 500 ms delays; the last command sent is on.
 */
suspend fun testComponentByBlinking(nodeName:String){
                delay(500)
                // The off, on order repeats unchanged, so adding or removing a pair keeps the
                // final command as on.
                MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_OFF)
                delay(500)
                MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_ON)
                delay(500)
                MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_OFF)
                delay(500)
                MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_ON)
                delay(500)
                MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_OFF)
                delay(500)
                MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_ON)
}
