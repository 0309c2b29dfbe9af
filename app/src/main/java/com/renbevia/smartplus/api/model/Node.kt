/*
 * Plain data holder for one node, with every property a nullable var, so callers must null-check.
 */
package com.renbevia.smartplus.api.model

/**
 * Generated equals and hashCode cover all nineteen properties, so changing any var changes the
 * hash.
 */
data class Node(

    var UUID: String?,
    var appKeys: List<AppKeyX>?,
    var blacklisted: Boolean?,
    var cid: String?,
    var configComplete: Boolean?,
    var crpl: String?,
    var defaultTTL: Int?,
    var deviceKey: String?,
    var elements: List<Element>?,
    var features: Features?,
    var name: String?,
    var netKeys: List<NetKeyX>?,
    var networkTransmit: NetworkTransmit?,
    var pid: String?,
    var relayRetransmit: RelayRetransmit?,
    var secureNetworkBeacon: Boolean?,
    var security: String?,
    var unicastAddress: String?,
    var vid: String?
)
