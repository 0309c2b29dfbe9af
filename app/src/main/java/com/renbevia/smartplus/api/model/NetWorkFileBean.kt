package com.renbevia.smartplus.api.model

/**
 * The names read from a mesh network file before it is imported.
 */
data class NetWorkFileBean(
    var meshName: String?,
    var provisioners: List<Provisioner>?
)
