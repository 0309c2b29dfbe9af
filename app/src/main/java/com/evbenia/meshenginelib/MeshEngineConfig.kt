/*
 * Holds the engine's mutable switches with their defaults: logging on and its level, LDC value
 * ranges, and GPS use.
 */
package com.evbenia.meshenginelib

import com.evbenia.meshenginelib.log.Level

/** Engine settings; the defaults take hue 0..360, saturation 0..100 and lightness 0..50 (LDC ranges). */
class MeshEngineConfig {
    var isLogEnable: Boolean = true
    var logLevel: Level = Level.INFO
    var isLDCValue: Boolean = true
    var useGpsEnable: Boolean = false
}
