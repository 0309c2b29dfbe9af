/*
 * Reports a failed firmware download: when a coroutine whose context holds this handler throws an
 * uncaught exception, it logs the error and posts a failure status for the destination file to the
 * view model's progress updates.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class DownloadFirmwareExceptionHandler(
    private val model: AddDeviceViewModel,
    private val destinationFile: File
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * May run on whatever thread the coroutine failed on, so postValue is used; observers receive
     * progress 0, the failed status and the file path.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtil.e(exception)
        // Report the failed download to the observers of the progress.
        model.sendProgressUpdate.postValue(
            Triple(
                0,
                Constants.DOWNLOAD_FAILED,
                destinationFile.absolutePath
            )
        )
    }
}
