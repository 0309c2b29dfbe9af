/*
 * Five independent fields, so a command may carry any subset of the power, colour and brightness
 * values.
 */
package com.renbevia.smartplus.api.model

/**
 * The state a cloud command asks for, or reports back; absent values stay null.
 */
class CRequest {
    var power: Boolean? = null
    var hue: Int? = null
    var saturation: Int? = null
    var brightness: Int? = null
    var temperature: Int? = null
}
