/*
 * Gives each helper one event listener that forwards to onEvent, and makes init and release
 * idempotent: repeated checkInit or release calls do nothing until the flag flips.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.TagObject
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener

/** Base of the engine helpers and managers: onInit runs once on first use, onRelease on release(). */
abstract class BaseHelper : TagObject() {
    private var isInit = false
    /**
     * One listener instance per helper, so onRelease can remove exactly what onInit registered.
     */
    private val eventListener = EventListener<String> { event -> onEvent(event) }

    fun checkInit() {
        if (!isInit) {
            isInit = true
            onInit(eventListener)
        }
    }

    fun release() {
        if (isInit) {
            isInit = false
            onRelease(eventListener)
        }
    }

    abstract fun onInit(eventListener: EventListener<String>)
    abstract fun onRelease(eventListener: EventListener<String>)
    abstract fun onEvent(event: Event<String>)
}
