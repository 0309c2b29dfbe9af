/*
 * Holds the server's mesh configuration in a StateFlow that starts from MeshConfig's defaults, so
 * collectors always receive a value. requestMeshConfig replaces that value only when both the
 * fetch and the parse succeed. The object also builds the new-app ConfirmationDialog, wiring its
 * buttons to the caller's callbacks.
 */
package com.renbevia.smartplus.meshmanagement

import com.google.gson.Gson
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The mesh config from the server; the default maps brightness 0..50 onto itself and shows no notice. */
object MeshConfigManager {
    private val _meshConfigFlow = MutableStateFlow(MeshConfig())
    val meshConfigFlow: StateFlow<MeshConfig> = _meshConfigFlow

    /** Keeps the config held when the server can't be reached. */
    suspend fun requestMeshConfig() {
        // Any exception from the request or from Gson ends in onFailure and is only logged, and a
        // null parse result also leaves the value unchanged.
        runCatching { Gson().fromJson(Api2Service.api.getMeshConfig(), MeshConfig::class.java) }
            .onSuccess { if (it != null) _meshConfigFlow.value = it }
            .onFailure { LogUtil.e(it) }
    }

    /** The new-app notice; a forced one can't be dismissed but by its buttons. No text, no dialog. */
    fun getNewApplicationDialog(isForce: Boolean, title: String?, message: String?, onConfirm: () -> Unit, onCancel: () -> Unit): ConfirmationDialog? =
        if (title.isNullOrEmpty() && message.isNullOrEmpty()) null
        else ConfirmationDialog.newInstance(title ?: "", message ?: "", isCancelDialog = !isForce).apply {
            dialogDelegate = object : ConfirmationDialog.ConfirmationDialogDelegate {
                override fun onYesClicked() = onConfirm()
                override fun onNoClicked() = onCancel()
            }
        }
}
