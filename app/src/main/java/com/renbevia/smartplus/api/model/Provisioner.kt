/*
 * Pairs a name and UUID with nullable lists of allocated group and unicast ranges.
 */
package com.renbevia.smartplus.api.model

data class Provisioner(
    var UUID: String?,
    var allocatedGroupRange: List<AllocatedGroupRange>?,
    var allocatedUnicastRange: List<AllocatedUnicastRange>?,
    var provisionerName: String?
)
