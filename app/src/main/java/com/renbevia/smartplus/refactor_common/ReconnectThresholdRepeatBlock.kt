/*
 * Watches the base view model's reconnect-threshold flow while the activity is at least in the
 * given state, and opens the reconnect-threshold dialog on each true value; false values are only
 * logged.
 */
package com.renbevia.smartplus.refactor_common

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.flow.collect

class ReconnectThresholdRepeatBlock(private val activity: ComponentActivity, private val minActiveState: Lifecycle.State, private val baseActivity: BaseActivity) {
    suspend fun run() {
        // repeatOnLifecycle cancels collection when the state drops below minActiveState and
        // restarts it on return, so run suspends until the lifecycle is destroyed.
        activity.repeatOnLifecycle(minActiveState) {
            baseActivity.mBaseViewModel.mReconnectThreshold.collect { code ->
                LogUtil.d("dana_check reconnecting check mReconnectThreshold reach liveData get -> $code")
                if (code) {
                    // The dialog call is deferred until the base activity is resumed, so a true
                    // value arriving while it is merely started waits instead of opening at once.
                    baseActivity.lifecycleScope.launchWhenResumed {
                        baseActivity.openReconnectThresholdDialog()
                    }
                }
            }
        }
    }
}
