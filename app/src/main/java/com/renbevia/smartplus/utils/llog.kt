/*
 * Implements the engine's logger interface. Messages ranked below the current level are dropped
 * first. The rest go to logcat through LogUtil under the caller's tag, and "tag: text" is appended
 * to FileWrite's file at a mapped level.
 */
package com.renbevia.smartplus.utils

import com.evbenia.meshenginelib.log.IBaseLogger
import com.evbenia.meshenginelib.log.Level
import com.renbevia.smartplus.utils.logfile.FileWrite

/** The app's logger for the mesh engine: messages at or above the current level go to logcat and the log file. */
@Suppress("ClassName")
class llog : IBaseLogger {

    override val TAG: String
        get() = "MeshEngine"

    override fun printLog(level: Level, currentLevel: Level, tag: String, msg: String, e: Throwable?) {
        // Uses Level's own ordering; a message ranked below currentLevel goes nowhere.
        if (level < currentLevel) return
        // An attached throwable's full trace follows the message on new lines.
        val text = if (e != null) msg + "\n" + FileWrite.getInstance().throwableError(e) else msg
        when (level) {
            Level.VERBOSE, Level.DEBUG -> LogUtil.d(text, tag)
            Level.INFO -> LogUtil.i(text, tag)
            Level.WARN -> LogUtil.w(text, tag)
            Level.ERROR -> LogUtil.e(text, tag)
        }
        // The file knows only three levels, so VERBOSE folds into DEBUG and WARN into INFO, while
        // logcat still shows WARN as a warning.
        val fileLevel = when (level) {
            Level.VERBOSE, Level.DEBUG -> FileWrite.Level.DEBUG
            Level.INFO, Level.WARN -> FileWrite.Level.INFO
            Level.ERROR -> FileWrite.Level.ERROR
        }
        FileWrite.getInstance().save("$tag: $text", fileLevel)
    }
}
