/*
 * Sends the power state to the cloud for each component name that resolves to a device ID, with a
 * payload that carries only the power flag; the mesh command argument is not read.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.utils.Utility

/**
 * @param state Boolean 打开
 * */
class OnOffCommandHandler(private val state: Boolean) : (MeshCommand, List<String>) -> Unit {
    override fun invoke(it: MeshCommand, components: List<String>) {
        for (componentName in components) {
            val deviceID: String = Utility.getDeviceIDFromName(componentName)
            // Unresolved names are skipped, so devices without an ID get no update and cause no
            // error.
            if (deviceID.isNotEmpty()) {
                //状态更新到组中
                val deviceObject = JsonObject()
                deviceObject.addProperty("power", state)
                ThinCloudManager.updateDeviceWithID(deviceID, deviceObject)
            }
        }
    }
}
