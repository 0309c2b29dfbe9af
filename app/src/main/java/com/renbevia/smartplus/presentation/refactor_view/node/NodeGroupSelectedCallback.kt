/*
 * Handles the mesh engine's reply to moving this node into a group, and acts on it on the main
 * dispatcher because both branches touch the activity's views and dialog. Success hands the group
 * name back through returnResult, and failure dismisses the dialog and shows a snackbar. Both
 * outcomes are written to the file log.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.widget.RelativeLayout

import androidx.lifecycle.lifecycleScope

import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NodeGroupSelectedCallback(
    private val activity: NodeActivity,
    private val groupName: String
) : (MeshCommand, Int) -> Unit {

    override fun invoke(type: MeshCommand, isSuccess: Int) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            LogUtil.e("CypressEngine:moveComponentToGroup----------------->$isSuccess")
            // The command type is not inspected; any code other than ENGINE_SUCCESS takes the
            // failure path.
            if (isSuccess == MeshState.ENGINE_SUCCESS.value) {
                activity.returnResult(false, groupName)
                FileWrite.getInstance()
                    .save("${activity.mNodeName} Successfully move the device in ${activity.mGroupName}")
            } else {
                activity.hideDialog()
                Utility.snackBar(
                    "Device is not responsed",
                    activity.findViewById<RelativeLayout>(R.id.node_container)
                )
                FileWrite.getInstance()
                    .save("${activity.mNodeName} Failed to move the device in $groupName")
            }
        }
    }
}
