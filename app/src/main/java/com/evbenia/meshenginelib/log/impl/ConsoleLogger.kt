/*
 * Routes mesh-engine log messages to the LogUtil console helper. Every level-specific overload
 * (log, d, e, i, v, w) only calls the IBaseLogger default body, so the actual output happens in
 * printLog. printLog drops messages below the current level, then calls LogUtil for the matching
 * severity. The tag is set through LogUtil.init before each call, so the tag state held by LogUtil
 * changes with every printed message.
 */
package com.evbenia.meshenginelib.log.impl

import com.evbenia.meshenginelib.log.IBaseLogger
import com.evbenia.meshenginelib.log.Level
import com.renbevia.smartplus.utils.LogUtil

class ConsoleLogger : IBaseLogger {

    override val TAG: String
        get() = "ConsoleLogger"


    /**
     * Construction turns LogUtil on with the tag "MeshEngine"; that tag stays in effect only until
     * printLog prints its first message with another tag.
     */
    init {
        LogUtil.init(true,"MeshEngine")
    }

    /**
     * This override and those below add nothing to the interface defaults, so changing behaviour
     * here means editing IBaseLogger or printLog.
     */
    override fun log(level: Level, tag: String, msg: String) {
        super.log(level, tag, msg)
    }

    override fun log(level: Level, tag: String, msg: String, e: Throwable) {
        super.log(level, tag, msg, e)
    }

    override fun d(msg: String) {
        super.d(msg)
    }

    override fun d(tag: String, msg: String) {
        super.d(tag, msg)
    }

    override fun d(tag: String, msg: String, e: Throwable) {
        super.d(tag, msg, e)
    }

    override fun d(msg: String, e: Throwable) {
        super.d(msg, e)
    }

    override fun e(msg: String) {
        super.e(msg)
    }

    override fun e(tag: String, msg: String) {
        super.e(tag, msg)
    }

    override fun e(tag: String, msg: String, e: Throwable) {
        super.e(tag, msg, e)
    }

    override fun e(msg: String, e: Throwable) {
        super.e(msg, e)
    }

    override fun i(msg: String) {
        super.i(msg)
    }

    override fun i(tag: String, msg: String) {
        super.i(tag, msg)
    }

    override fun i(tag: String, msg: String, e: Throwable) {
        super.i(tag, msg, e)
    }

    override fun i(msg: String, e: Throwable) {
        super.i(msg, e)
    }

    override fun v(msg: String) {
        super.v(msg)
    }

    override fun v(tag: String, msg: String) {
        super.v(tag, msg)
    }

    override fun v(tag: String, msg: String, e: Throwable) {
        super.v(tag, msg, e)
    }

    override fun v(msg: String, e: Throwable) {
        super.v(msg, e)
    }

    override fun w(msg: String) {
        super.w(msg)
    }

    override fun w(tag: String, msg: String) {
        super.w(tag, msg)
    }

    override fun w(tag: String, msg: String, e: Throwable) {
        super.w(tag, msg, e)
    }

    override fun w(msg: String, e: Throwable) {
        super.w(msg, e)
    }

    override fun printLog(
        level: Level,
        currentLevel: Level,
        tag: String,
        msg: String,
        e: Throwable?
    ) {
        // Filtering relies on the declaration order of Level; for example, with currentLevel at
        // ordinal 1, a message at ordinal 0 is skipped and one at ordinal 2 is printed.
        when {
            level.ordinal>=currentLevel.ordinal -> {
                when(level){
                    Level.VERBOSE->{
                        // LogUtil takes its tag from init rather than from the log call, so init
                        // runs again before every message.
                        LogUtil.init(true,tag)
                        LogUtil.v(msg,8)
                    }
                    Level.DEBUG->{
                        LogUtil.init(true,tag)
                        LogUtil.d(msg,8)
                    }
                    Level.INFO->{
                        LogUtil.init(true,tag)
                        LogUtil.i(msg,8)
                    }
                    Level.WARN->{
                        LogUtil.init(true,tag)
                        LogUtil.w(msg,8)
                    }
                    Level.ERROR->{
                        // When a throwable is given, only e reaches LogUtil and msg is not
                        // printed.
                        if(e!=null){
                            LogUtil.init(true,tag)
                            LogUtil.e(e,8)
                        }else {
                            LogUtil.init(true,tag)
                            LogUtil.e(msg,8)
                        }
                    }
                }
            }
        }
    }

}
