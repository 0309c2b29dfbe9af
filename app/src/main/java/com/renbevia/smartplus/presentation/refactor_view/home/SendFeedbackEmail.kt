/*
 * Prepares and sends a feedback email. It builds a body with the device model, Android release and
 * app version, then zips the log directory into the shared zip file. Finally it opens the mail on
 * the main thread with that zip attached.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.os.Build
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.sendEmail
import com.renbevia.smartplus.ext.zipFrom
import com.renbevia.smartplus.ext.zipOutputStream
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun sendFeedbackEmail(activity: HomeActivity) {
    val content = StringBuilder().apply {
        append("Model         :")
        append(Build.MODEL)
        append("\nSystem Version:Android ")
        append(Build.VERSION.RELEASE)
        append("\nApp Version   :")
        // Version name and code both come from the package info, giving for example "App Version
        // :1.2(12)".
        append(activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
        append('(')
        append(activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode)
        append(")\n")
        append(activity.getString(R.string.label_feedback_cue_1))
        // Eight line breaks open a gap in the body before the bracketed second and third cues.
        append("\n\n\n\n\n\n\n\n(")
        append(activity.getString(R.string.label_feedback_cue_2))
        append('\n')
        append(activity.getString(R.string.label_feedback_cue_3))
        append(')')
    }.toString()

    // Pack the log directory into the zip file that gets attached to the mail
    val zippedLogsFile = FileWrite.instance.allZipFile.zipOutputStream()
    val fileDir = FileWrite.instance.fileDirectory
    val folderPath = fileDir.path

    zippedLogsFile.zipFrom(folderPath)

    // A 100 ms pause comes after zipping and before the zip file is handed to the mail call.
    delay(100)

    withContext(Dispatchers.Main) {
        activity.sendEmail(
            file = FileWrite.instance.allZipFile,
            title = "feedback",
            text = content,
            email = *arrayOf("feedback@vendor.example")
        )
    }
}
