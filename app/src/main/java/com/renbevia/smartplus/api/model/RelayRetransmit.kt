/*
 * Same nullable count and interval shape as NetworkTransmit, but a separate type.
 */
package com.renbevia.smartplus.api.model

data class RelayRetransmit(
    var count: Int?,
    var interval: Int?
)
