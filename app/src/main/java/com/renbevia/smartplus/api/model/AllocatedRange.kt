/*
 * Two ranges of the same shape, each a low and a high bound, left null when the file omits them.
 */
package com.renbevia.smartplus.api.model

/**
 * Address ranges of a provisioner in the mesh network file, as hex strings.
 */
data class AllocatedGroupRange(
    var lowAddress: String?,
    var highAddress: String?
)

data class AllocatedUnicastRange(
    var lowAddress: String?,
    var highAddress: String?
)
