package com.renbevia.smartplus.data

/**
 * A row of the firmware update list: the node's name, the download or update progress, and its
 * state (1 downloading, 2 downloaded, 3 download failed, 4 retrieving the update).
 */
class OtaDevice(
    val name: String,
    var progress: Int = 0,
    var otaState: Int = 0,
    var destinationFile: String = ""
)
