/*
 * Runs once the room's members are known and pushes the given power state to the cloud for each
 * member that maps to a device id. It serves both as the engine callback for group commands and as
 * a direct call for a single device.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.utils.Utility

internal class SaveOnOffStateCallback(private val viewModel: RoomViewModel, private val state: Boolean) : (MeshCommand,List<String>) -> Unit {

    /**
     * The MeshCommand is not read. Entries whose derived id is empty are skipped without any cloud
     * call.
     */
    override fun invoke(type: MeshCommand, components: List<String>) {
        for (entry in components) {
            val id = Utility.getDeviceIDFromName(entry)
            val isGateway = id.isNotEmpty()
            if (isGateway) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("power", state)
                ThinCloudManager.updateDeviceWithID(id, jsonObject)
            }
        }
    }
}
