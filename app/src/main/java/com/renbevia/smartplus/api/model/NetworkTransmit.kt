/*
 * Holds an optional count and interval; either can be null when absent.
 */
package com.renbevia.smartplus.api.model

data class NetworkTransmit(
    var count: Int?,
    var interval: Int?
)
