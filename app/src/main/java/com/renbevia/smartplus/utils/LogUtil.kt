/*
 * Funnels every overload into print, which drops all output while disabled and otherwise writes
 * one logcat entry at the given priority. init replaces the shared switch and the default tag used
 * by all later calls.
 */
package com.renbevia.smartplus.utils

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** Logcat helper of the app and the engine's ConsoleLogger; a stack offset adds the caller's file and line. */
object LogUtil {
    private var enable = true
    private var tag = "SmartPlus"

    fun init(enable: Boolean, tag: String) {
        this.enable = enable
        this.tag = tag
    }

    /**
     * The offset overloads always log under the stored tag, and the tag overloads never add a
     * location. A call like d(text) with no second argument resolves to the tag overload.
     */
    fun v(msg: String?, stackOffset: Int) = print(Log.VERBOSE, tag, msg, stackOffset)
    fun d(msg: String?, tag: String = this.tag) = print(Log.DEBUG, tag, msg)
    fun d(msg: String?, stackOffset: Int) = print(Log.DEBUG, tag, msg, stackOffset)
    fun i(msg: String?, tag: String = this.tag) = print(Log.INFO, tag, msg)
    fun i(msg: String?, stackOffset: Int) = print(Log.INFO, tag, msg, stackOffset)
    fun w(msg: String?, tag: String = this.tag) = print(Log.WARN, tag, msg)
    fun w(msg: String?, stackOffset: Int) = print(Log.WARN, tag, msg, stackOffset)
    fun e(msg: String?, tag: String = this.tag) = print(Log.ERROR, tag, msg)
    fun e(msg: String?, stackOffset: Int) = print(Log.ERROR, tag, msg, stackOffset)
    fun e(t: Throwable?) = print(Log.ERROR, tag, Log.getStackTraceString(t))
    fun e(t: Throwable?, stackOffset: Int) = print(Log.ERROR, tag, Log.getStackTraceString(t), stackOffset)

    fun json(json: String?) {
        // A null argument becomes an empty string. Text starting with '[' is parsed as an array
        // and anything else as an object, each indented by two spaces. Text that fails to parse,
        // including the empty string, is logged unchanged at debug level.
        val text = json?.trim() ?: ""
        d(try {
            if (text.startsWith("[")) JSONArray(text).toString(2) else JSONObject(text).toString(2)
        } catch (e: Exception) {
            text
        })
    }

    private fun print(priority: Int, tag: String, msg: String?, stackOffset: Int = -1) {
        if (!enable) return
        // Reads element stackOffset + 1 of the current thread's trace and gives a prefix like
        // "(Foo.kt:42) ". An index past the end gives no prefix, and so does the default offset of
        // -1.
        val at = if (stackOffset < 0) "" else Thread.currentThread().stackTrace.getOrNull(stackOffset + 1)?.let { "(${it.fileName}:${it.lineNumber}) " } ?: ""
        Log.println(priority, tag, at + (msg ?: "null"))
    }
}
