/*
 * Sends the named mesh node on and then off, each after a half-second wait, so the last command
 * sent is off.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.Constants
import kotlinx.coroutines.delay

suspend fun testSwitchComponent(nodeName:String) {
    delay(500)
    MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_ON)
    delay(500)
    MeshEngineManager.shared.mEngine.setOnOff(nodeName, Constants.KEY_SWITCH_OFF)
}
