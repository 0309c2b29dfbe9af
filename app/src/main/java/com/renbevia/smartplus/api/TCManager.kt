/*
 * Reads the file as text and hands it to the upload. A missing file, or a directory, is reported
 * at once as error -1 on the caller's thread.
 */
package com.renbevia.smartplus.api

import java.io.File

/**
 * Uploads a network file kept on disk, through ThinCloudManager.putNetworkFile.
 */
object TCManager {
    fun putNetworkFile(name: String, url: String, path: String, callback: ITCManagerCallback) {
        val file = File(path)
        if (file.isFile) ThinCloudManager.putNetworkFile(name, file.readText(), callback)
        else callback.responseError("putNetworkFile", -1, "No network file at $path")
    }
}
