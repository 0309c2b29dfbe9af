/*
 * Gives each subclass a log tag taken from its runtime class name.
 */
package com.evbenia.meshenginelib

/** Base of the engine classes that log under their own class name. */
open class TagObject {
    val TAG: String = javaClass.simpleName
}
