/*
 * Keeps a list of loggers and a shared currentLevel; each method calls the method of the same name
 * on every logger, in the order they were added.
 */
package com.evbenia.meshenginelib.log

/** The engine's log front: hands every message to the added loggers, which filter by currentLevel. */
object LogHelper {
    private const val TAG = "MeshEngine"
    private val loggers = mutableListOf<IBaseLogger>()
    var currentLevel: Level = Level.INFO
        private set

    fun setLevel(level: Level) {
        currentLevel = level
    }

    fun addILogger(logger: IBaseLogger) {
        // A logger equal to one already added is skipped, so adding it twice doesn't double the
        // output.
        if (!loggers.contains(logger)) loggers.add(logger)
    }

    fun release() = loggers.clear()

    /**
     * Iterating a copy lets a logger add others or call release during dispatch without disturbing
     * the loop.
     */
    fun v(tag: String, msg: String) = loggers.toList().forEach { it.v(tag, msg) }
    fun d(tag: String, msg: String) = loggers.toList().forEach { it.d(tag, msg) }
    fun i(tag: String, msg: String) = loggers.toList().forEach { it.i(tag, msg) }
    fun w(tag: String, msg: String) = loggers.toList().forEach { it.w(tag, msg) }
    fun w(msg: String) = w(TAG, msg)
    fun e(tag: String, msg: String) = loggers.toList().forEach { it.e(tag, msg) }
    fun e(tag: String, e: Throwable) = loggers.toList().forEach { it.e(tag, e.toString(), e) }
}
