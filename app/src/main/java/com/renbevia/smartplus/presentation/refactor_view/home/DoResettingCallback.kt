/*
 * Handles a reset command's result: a nonempty name flags the model as resetting, and an empty
 * name only clears the progress bar.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import com.renbevia.smartplus.meshmanagement.MeshCommand

internal class DoResettingCallback(private val model: MeshRepairViewModel) :
	(MeshCommand, String) -> Unit {
	/**
	 * The command type is not consulted.
	 */
	override fun invoke(type: MeshCommand, name: String) {
		if (name.isNotEmpty()) {
			model.isResetting = true
		} else model.mProgressBarState.value = false
	}
}
