/*
 * Waits one second, then has the shared mesh engine export its network and passes the result to
 * ThinCloudManager under the name meshNetwork, together with the view model.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import kotlinx.coroutines.delay

suspend fun putFile(model: AddDeviceViewModel) {
    delay(1000)
    MeshEngineManager.shared.mEngine.exportNetworkFile { _, network ->
        if (network.isNotEmpty()) {
            ThinCloudManager.putNetworkFile(
                        "meshNetwork",
                        network,
                        model
                    )

        }
    }
}
