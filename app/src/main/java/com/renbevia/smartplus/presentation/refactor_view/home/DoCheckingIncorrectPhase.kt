/*
 * Scans every known mesh device for a nonzero net key phase. If any match, it publishes them and
 * switches the repair UI to the incorrect-phase state.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairViewModel.RepairState

internal class DoCheckingIncorrectPhase(private val model: MeshRepairViewModel) :
	() -> Boolean {
	override fun invoke(): Boolean {
		// Devices whose net key phase is not 0 are reported as defective
		MeshDeviceHelper.allDevice.filterNotTo(mutableListOf<NodeInfo>()) { it.netKeyPhase == 0 }.apply {
			// When every phase is 0, the list is empty, neither LiveData changes, and false is
			// returned.
			if (isNotEmpty()) {
				model.mDefectiveDevices.value = this
				model.mCurrentUIState.value = RepairState.DEVICE_PHASE_INCORRECT
				return true
			}
		}
		return false
	}
}
