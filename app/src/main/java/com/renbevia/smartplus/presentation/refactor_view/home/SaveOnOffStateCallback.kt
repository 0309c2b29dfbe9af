package com.renbevia.smartplus.presentation.refactor_view.home

import com.renbevia.smartplus.meshmanagement.MeshCommand

/*
 * Result callback for on/off commands sent for a group; currently does nothing
 */

class SaveOnOffStateCallback(
        private val model: HomeViewModel,
        private val state: Boolean,
) : (MeshCommand, List<String>) -> Unit {

    /**
     * As a (MeshCommand, List<String>) -> Unit, an instance can be passed wherever such a lambda
     * is expected.
     */
    override fun invoke(type: MeshCommand, components: List<String>) {

    }
}
