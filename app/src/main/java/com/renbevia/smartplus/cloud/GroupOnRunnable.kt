/*
 * Switches a mesh group on when run, mirroring the off runnable. It clears the arrival flag, saves
 * the on state for the group, then sends on and passes replies to onOffComponent.
 */
package com.renbevia.smartplus.cloud

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.Constants

class GroupOnRunnable(
    private val handler: YonomiMeshCommandHandler2,
    private val group: String
) :
    Runnable {

    override fun run() {
        handler.mIsCommandArrived = false
        handler.saveOnOffState(group, Constants.KEY_SWITCH_ON,true)
        MeshEngineManager.shared.mEngine.setOnOff(
            group,
            Constants.KEY_SWITCH_ON
        ) { _, _, destinationAddress, status -> handler.onOffComponent(destinationAddress, status) }
    }
}
