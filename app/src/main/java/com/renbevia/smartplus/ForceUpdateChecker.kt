/*
 * Decides, on each check(), whether to offer a newer app, using the config that the start-up fetch
 * loaded. Callers chain with(context), onUpdateNeeded(listener) and check(). The context must be a
 * LifecycleOwner, such as an activity, or check() throws on the cast. The work runs in that
 * owner's lifecycleScope on the main thread, and it is cancelled if the owner is destroyed first.
 */
package com.renbevia.smartplus

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import kotlinx.coroutines.launch

/**
 * Tells the listener, on the checking screen's lifecycle, whether the config server asks for a
 * newer version of this app (targetVersionAndroid above VERSION_CODE): with its link, whether the
 * update is forced, and its message.
 */
class ForceUpdateChecker private constructor(private val context: Context) {
    private var listener: OnUpdateNeededListener? = null

    interface OnUpdateNeededListener {
        fun onUpdateNeeded(updateUrl: String?, updatedRequired: Boolean?, updateMsg: String?)
        fun onUpdateNotNeeded()
    }

    fun onUpdateNeeded(listener: OnUpdateNeededListener) = apply { this.listener = listener }

    fun check() {
        (context as LifecycleOwner).lifecycleScope.launch {
            NetworkConfigManager.await()
            val config = MeshConfigManager.meshConfigFlow.value
            // For example, a target of 3000010 against 3000006 asks for the update, while the
            // default target of 0 never does.
            if (BuildConfig.VERSION_CODE < config.targetVersionAndroid) {
                listener?.onUpdateNeeded(config.newAppPathAndroid, config.isForceUpdateNewApp, config.newAppMessageContent)
            } else {
                listener?.onUpdateNotNeeded()
            }
        }
    }

    companion object {
        fun with(context: Context) = ForceUpdateChecker(context)
    }
}
