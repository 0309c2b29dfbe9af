/*
 * Each lighting state has a set command and a get command; NODE_PHASE_GET is a read with no
 * matching set.
 */
package com.evbenia.meshenginelib

/** The engine commands checked by Checker; str names the command in check messages. */
enum class MeshCommand(val str: String) {
    ON_OFF("onOff"), ON_OFF_GET("getOnOff"),
    BRIGHTNESS("brightness"), BRIGHTNESS_GET("getBrightness"),
    CTL("ctl"), CTL_GET("getCtl"),
    HSL("hsl"), HSL_GET("getHsl"),
    NODE_PHASE_GET("getNodePhase")
}
