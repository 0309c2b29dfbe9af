/*
 * Exposes one shared instance, created eagerly and reachable through both a field and a getter.
 * save takes the day's file name and the line stamp from a single moment, creates the directory
 * when needed and appends the line. The directory and zip paths are recomputed from the
 * application context on every read.
 */
package com.renbevia.smartplus.utils.logfile

import com.renbevia.smartplus.SmartPlusApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's log file: timestamped lines in one file a day under filesDir/log, zipped for the feedback mail. */
class FileWrite private constructor() {

    enum class Level { DEBUG, INFO, ERROR }

    val fileDirectory: File
        get() = File(SmartPlusApplication.appContext.filesDir, "log")

    val allZipFile: File
        get() = File(SmartPlusApplication.appContext.filesDir, "logs.zip")

    /** Appends one line; a log line that cannot be written (no context yet, disk full) is dropped. */
    @Synchronized
    fun save(msg: String, level: Level = Level.INFO) {
        // One Date feeds both formats, so a line written across midnight lands in the file of its
        // own stamp. For example, log_<day>.txt receives "<day> HH:mm:ss.SSS INFO: msg".
        val now = Date()
        runCatching {
            val dir = fileDirectory.apply { mkdirs() }
            File(dir, "log_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt")
                .appendText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " ${level.name}: $msg\n")
        }
    }

    /**
     * Uses Kotlin's stackTraceToString, which includes causes and suppressed exceptions.
     */
    fun throwableError(e: Throwable): String = e.stackTraceToString()

    companion object {
        // Read both as FileWrite.instance and FileWrite.getInstance().
        @JvmField
        val instance = FileWrite()

        @JvmStatic
        fun getInstance() = instance
    }
}
