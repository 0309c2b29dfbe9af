/*
 * Resolves the node by name and passes it, with the image, to MeshOTAHelper, turning its events
 * into OnOtaEventCallback calls.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.apihelper.ICyMeshDataEncryptionDecryption
import com.evbenia.meshenginelib.apihelper.MeshOTAHelper
import com.evbenia.meshenginelib.apihelper.OnOtaEventCallback

/** Firmware update of a node of the other device family; runs as the mesh node OTA, progress out of 100. */
object CyMeshOtaManager {

    fun startOta(name: String, data: ByteArray, crypto: ICyMeshDataEncryptionDecryption, callback: OnOtaEventCallback) {
        // An unknown name ends here with onFailed, and no OTA is started.
        val node = MeshDeviceManager.getDeviceByName(name) ?: return callback.onFailed("device not found: $name")
        MeshOTAHelper.startOta(node, data) { type, progress ->
            when (type) {
                MeshOTAHelper.EventType.PROGRESS -> callback.onProcess(progress, 100)
                MeshOTAHelper.EventType.SUCCESS -> callback.onSuccess()
                // The last reported percentage goes into the failure text, for example "ota failed
                // at 40%".
                MeshOTAHelper.EventType.FAILED -> callback.onFailed("ota failed at $progress%")
            }
        }
    }

    fun stopOta() = MeshOTAHelper.stopOta()
}
