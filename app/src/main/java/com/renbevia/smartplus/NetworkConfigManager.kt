/*
 * Starts one config fetch at launch, and other code can suspend until that fetch ends.
 */
package com.renbevia.smartplus

import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Fetches the config server's settings (MeshConfigManager) again at start-up; ForceUpdateChecker waits for them. */
object NetworkConfigManager {
    private var request: Job? = null

    fun start() {
        request = CoroutineScope(Dispatchers.IO).launch { MeshConfigManager.requestMeshConfig() }
    }

    suspend fun await() {
        // Returns at once if start() never ran or the fetch has already finished.
        request?.join()
    }
}
