/*
 * While the activity is at least in the given lifecycle state, collects the base view model's
 * network-health flow into a NetworkHealthCollector bound to the base activity.
 */
package com.renbevia.smartplus.refactor_common

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

class NetworkHealthyRepeatBlock(private val activity: ComponentActivity, private val minActiveState: Lifecycle.State, private val baseActivity: BaseActivity) {
    suspend fun run() = activity.repeatOnLifecycle(minActiveState) {
        baseActivity.mBaseViewModel.mNetworkInfoHealthy.collect(NetworkHealthCollector(baseActivity))
    }
}
