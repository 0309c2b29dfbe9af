package com.renbevia.smartplus.presentation

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.LogUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mesh test screen: imports a network file picked from storage into the mesh engine. */
object TestingMeshHandler {

    suspend fun importTestingMeshStorage(path: String) {
        val json = withContext(Dispatchers.IO) { File(path).takeIf { it.isFile }?.readText() }
        if (json.isNullOrEmpty()) {
            LogUtil.e("no network file at $path")
            return
        }
        MeshEngineManager.shared.mEngine.importNetworkFile(json) { type, status ->
            LogUtil.e("import testing mesh storage $type status ->$status")
        }
    }
}
