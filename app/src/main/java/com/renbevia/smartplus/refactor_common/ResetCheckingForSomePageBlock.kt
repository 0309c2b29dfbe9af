/*
 * Collects the shared mesh engine's state flow and, only while the activity is resumed, resets the
 * view model's reconnect check on connection or starts it for any other state.
 */
package com.renbevia.smartplus.refactor_common

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.flow.collect

class ResetCheckingForSomePageBlock(private val activity: BaseActivity) {
    suspend fun run() {
        // No lifecycle bound applies here: collection runs until the calling coroutine is
        // cancelled, and states arriving while the activity is not resumed are logged and dropped.
        MeshEngineManager.shared.mEngine.mMeshStateFlow.collect { state ->
            LogUtil.d("dana_check reconnecting 2222 $state")
            if (activity.isActivityResumed) {
                LogUtil.d("dana_check reconnecting 33333 $state")
                when (state) {
                    MeshState.OnConnected -> {
                        activity.mBaseViewModel.resetCheckReconnecting()
                    }
                    else -> {
                        LogUtil.d("dana_check reconnecting 44444")
                        activity.mBaseViewModel.startCheckReconnecting()
                    }
                }
            }
        }
    }
}
