/*
 * Sends one cloud update per named device that resolves to a device ID, setting power on, the
 * handler's hue and saturation, and a color mode of HUE; the mesh command argument is not read.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility

class HueCommandHandler(private val hue: Int, private val saturation: Int) :
    (MeshCommand, List<String>) -> Unit {
    override fun invoke(it: MeshCommand, components: List<String>) {
        for (deviceName in components) {
            val deviceID = Utility.getDeviceIDFromName(deviceName)
            // Names with no device ID are skipped without error, so an unknown or empty list sends
            // nothing.
            if (deviceID.isNotEmpty()) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("power", Constants.KEY_SWITCH_ON)
                jsonObject.addProperty("hue", hue)
                jsonObject.addProperty("lastColorMode", "HUE")
                jsonObject.addProperty("saturation", saturation)
                ThinCloudManager.updateDeviceWithID(deviceID, jsonObject)
            }
        }
    }
}
