/*
 * Collects the mesh config and shows the new-app suggestion, forced or not, when the config asks
 * for that notice.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

suspend fun HomeActivity.collectMeshConfig() {
    // The block is cancelled whenever the activity drops below STARTED and starts a fresh
    // collection on each return.
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        getMeshConfig().collect { meshConfig ->
            meshConfig?.let {
                if (it.isNotifyNewApp) {
                    showNewAppSuggestion(
                        it.isForceUpdateNewApp,
                        it
                    )
                }
            }
        }
    }
}
