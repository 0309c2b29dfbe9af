/*
 * Requests the node's on/off state, and calls resetDevice once the engine replies successfully; a
 * failed reply logs the delete error message instead. The caller's BooleanRef carries the outcome,
 * and run suspends until that flag is true or about 15 seconds pass.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

class NodeYesClickedCoroutine(
    private val isCompletion: Ref.BooleanRef,
    private val activity: NodeActivity
) {

    suspend fun run() {
        // The callback may fire after getOnOff returns; its return value is only logged.
        val first = MeshEngineManager.shared.mEngine.getOnOff(activity.mNodeName) { type: MeshCommand, isSuccess: Int, nodeName: String, oldValue: Int ->
            LogUtil.e("getOnOff ->" + type + " isSuccess->" + isSuccess + " name->" + nodeName + " status->" + oldValue)
            if (isSuccess == MeshState.ENGINE_SUCCESS.value) {
                isCompletion.element = true
                activity.resetDevice()
            } else {
                isCompletion.element = false
                val msgDeviceNotResponding =
                    activity.getString(R.string.error_device_delete)
                FileWrite.getInstance().save(msgDeviceNotResponding)
            }
        }
        LogUtil.e("getOnOffFirstValue ->$first")
        // Ten checks with a 1,500 ms delay each cap the wait at 15,000 ms; once the flag is true
        // the remaining iterations skip the delay, so run returns promptly.
        for (i in 0..9) {
            if (!isCompletion.element) {
                delay((15 * 100).toLong()) //This will not block the thread
            }
        }

    }
}
