/*
 * Four small holders for a node's key indexes, elements and feature settings. Every field is
 * nullable, so omitted entries stay null.
 */
package com.renbevia.smartplus.api.model

/**
 * Parts of a node in the mesh network file.
 */
data class AppKeyX(
    var index: Int?,
    var updated: Boolean?
)

data class NetKeyX(
    var index: Int?,
    var updated: Boolean?
)

data class Element(
    var index: Int?,
    var location: String?,
    var name: String?
)

data class Features(
    var friend: Int?,
    var lowPower: Int?,
    var proxy: Int?,
    var relay: Int?
)
