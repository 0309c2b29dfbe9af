/*
 * Every convenience method fixes a level and, when no tag is given, uses the logger's own TAG. It
 * then goes through log, which adds LogHelper.currentLevel and calls printLog. Implementers
 * therefore receive both the message level and the current level and decide themselves whether to
 * print.
 */
package com.evbenia.meshenginelib.log

/** A log sink added through LogHelper.addILogger; implementers only need TAG and printLog. */
interface IBaseLogger {
    val TAG: String

    /**
     * currentLevel is read on each call, so a LogHelper.setLevel takes effect from the next
     * message on.
     */
    fun log(level: Level, tag: String, msg: String) = printLog(level, LogHelper.currentLevel, tag, msg, null)
    fun log(level: Level, tag: String, msg: String, e: Throwable) = printLog(level, LogHelper.currentLevel, tag, msg, e)

    fun d(msg: String) = log(Level.DEBUG, TAG, msg)
    fun d(tag: String, msg: String) = log(Level.DEBUG, tag, msg)
    fun d(tag: String, msg: String, e: Throwable) = log(Level.DEBUG, tag, msg, e)
    fun d(msg: String, e: Throwable) = log(Level.DEBUG, TAG, msg, e)

    fun e(msg: String) = log(Level.ERROR, TAG, msg)
    fun e(tag: String, msg: String) = log(Level.ERROR, tag, msg)
    fun e(tag: String, msg: String, e: Throwable) = log(Level.ERROR, tag, msg, e)
    fun e(msg: String, e: Throwable) = log(Level.ERROR, TAG, msg, e)

    fun i(msg: String) = log(Level.INFO, TAG, msg)
    fun i(tag: String, msg: String) = log(Level.INFO, tag, msg)
    fun i(tag: String, msg: String, e: Throwable) = log(Level.INFO, tag, msg, e)
    fun i(msg: String, e: Throwable) = log(Level.INFO, TAG, msg, e)

    fun v(msg: String) = log(Level.VERBOSE, TAG, msg)
    fun v(tag: String, msg: String) = log(Level.VERBOSE, tag, msg)
    fun v(tag: String, msg: String, e: Throwable) = log(Level.VERBOSE, tag, msg, e)
    fun v(msg: String, e: Throwable) = log(Level.VERBOSE, TAG, msg, e)

    fun w(msg: String) = log(Level.WARN, TAG, msg)
    fun w(tag: String, msg: String) = log(Level.WARN, tag, msg)
    fun w(tag: String, msg: String, e: Throwable) = log(Level.WARN, tag, msg, e)
    fun w(msg: String, e: Throwable) = log(Level.WARN, TAG, msg, e)

    /**
     * e is null for the overloads without a Throwable; nothing in this interface filters, so a
     * printLog that ignores currentLevel prints everything.
     */
    fun printLog(level: Level, currentLevel: Level, tag: String, msg: String, e: Throwable?)
}
