/*
 * Collects mesh network health values and opens the activity's network-crashed dialog for CRASHED
 * or NODE_PHASE_ISSUE; every other value is ignored.
 */
package com.renbevia.smartplus.refactor_common

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.meshmanagement.MeshEngine
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkHealthCollector(private val activity: BaseActivity) :
    FlowCollector<MeshEngine.NetworkInfoHealthy> {
    override suspend fun emit(value: MeshEngine.NetworkInfoHealthy) {
        when (value) {
            MeshEngine.NetworkInfoHealthy.CRASHED, MeshEngine.NetworkInfoHealthy.NODE_PHASE_ISSUE -> {
                // The dialog is deferred until the activity is resumed, so it is not shown while
                // in the background.
                activity.lifecycleScope.launchWhenResumed {
                    activity.openNetworkCrashedDialog()
                }
            }

            else -> {

            }
        }
    }
}
