package com.renbevia.smartplus.presentation.refactor_view

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.Utility
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Export of the mesh test screen: the network file is saved in the app's files as LocalJson<time>.txt. */
class ExportMeshFileCallback(private val activity: MeshTestActivity) : (MeshCommand, String) -> Unit {

    override fun invoke(type: MeshCommand, json: String) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            if (json.isEmpty()) {
                Utility.snackBar("exportNetworkFile $type failed", activity.window.decorView.rootView)
                return@launch
            }
            val file = File(activity.filesDir, "LocalJson${AppTools.timestampToString()}.txt")
            withContext(Dispatchers.IO) { file.writeText(AppTools.sortingGsonString(json)) }
            Utility.snackBar("exportNetworkFile ${file.name}", activity.window.decorView.rootView)
        }
    }
}
