/*
 * A plain enum, so each kind is known only by its name and ordinal.
 */
package com.renbevia.smartplus.data

/** The kind of light a routine task drives; it decides which engine command the task sends. */
enum class DeviceType {
    DEVICE_TYPE_SWITCH,
    DEVICE_TYPE_LIGHT_DIMMABLE,
    DEVICE_TYPE_HSL,
    DEVICE_TYPE_CTL
}
