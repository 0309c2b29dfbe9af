package com.renbevia.smartplus.presentation.refactor_view

import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility

/** Opening the new network after a reset on the mesh test screen: the all-device group is created in it. */
class ResetNetworkCallback(private val activity: MeshTestActivity) : (MeshCommand, Int) -> Unit {

    override fun invoke(type: MeshCommand, openedStatus: Int) {
        activity.runOnUiThread {
            if (openedStatus == MeshState.ENGINE_SUCCESS.value) {
                val group = MeshEngineManager.shared.mEngine.createGroup(Constants.SYLVANIA_ALL_DEVICE_GROUP)
                Utility.snackBar("reset network, createGroup $group", activity.window.decorView.rootView)
            } else {
                Utility.snackBar("reset network error $openedStatus", activity.window.decorView.rootView)
            }
        }
    }
}
