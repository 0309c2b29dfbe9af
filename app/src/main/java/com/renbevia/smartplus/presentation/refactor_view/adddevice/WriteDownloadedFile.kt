package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

suspend fun AddDeviceViewModel.writeDownloadedFile(
    destinationFile: File,
    body: ResponseBody
) {
    val fos = FileOutputStream(destinationFile)
    //read
    val inputStream = body.byteStream()
    val bufferedInputStream =
        if (inputStream is BufferedInputStream) inputStream else BufferedInputStream(
            inputStream,
            8192
        )

    val buffer = ByteArray(8192)
    var bytes: Int
    var total = 0

    // The streams and the body are closed however the download ends, a failed read or a
    // cancel included.
    try {
        while (true) {
            bytes = bufferedInputStream.read(buffer)
            if (bytes == -1) break
            fos.write(buffer, 0, bytes)
            total += bytes
            // Share of the declared length in percent: 4096 of 16384 bytes gives 25.0, sent to
            // observers as 25. Without a declared length (-1) it stays 0 until the end.
            val progress = if (body.contentLength() > 0) total.toFloat() / body.contentLength() * 100 else 0f
            // Update your progress here
            withContext(Dispatchers.Main) {
                LogUtil.e("downLoad Progress:" + progress)
                // Observers read the middle value 1 as a download still in progress.
                sendProgressUpdate.value =
                    Triple(progress.toInt(), Constants.DOWNLOAD_IN_PROGRESS, destinationFile.absolutePath)
            }
        }
        withContext(Dispatchers.Main) {
            // Sent once the stream ends; 2 with 100 marks the finished file.
            sendProgressUpdate.value =
                Triple(100, Constants.DOWNLOAD_COMPLETED, destinationFile.absolutePath)
        }
    } finally {
        body.close()
        bufferedInputStream.close()
        fos.close()
    }
}
