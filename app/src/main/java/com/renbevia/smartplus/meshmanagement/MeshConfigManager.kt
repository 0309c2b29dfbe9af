package com.renbevia.smartplus.meshmanagement

import com.google.gson.Gson
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The mesh config from the server; the default maps brightness 0..50 onto itself and shows no notice. */
object MeshConfigManager {
    private val _meshConfigFlow = MutableStateFlow(MeshConfig())
    val meshConfigFlow: StateFlow<MeshConfig> = _meshConfigFlow

    /** Keeps the config held when the server can't be reached. */
    suspend fun requestMeshConfig() {
        runCatching { Gson().fromJson(Api2Service.api.getMeshConfig(), MeshConfig::class.java) }
            .onSuccess { if (it != null) _meshConfigFlow.value = it }
            .onFailure { LogUtil.e(it) }
    }
}
