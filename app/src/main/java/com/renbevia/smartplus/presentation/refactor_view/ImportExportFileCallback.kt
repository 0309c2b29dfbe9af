package com.renbevia.smartplus.presentation.refactor_view

import com.renbevia.smartplus.meshmanagement.MeshCommand

/** Round trip of the mesh test screen: the exported network file is imported again. */
class ImportExportFileCallback(private val activity: MeshTestActivity) : (MeshCommand, String) -> Unit {

    override fun invoke(type: MeshCommand, json: String) {
        if (json.isNotEmpty()) activity.importNetwork(json, true)
    }
}
