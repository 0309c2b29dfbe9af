/*
 * Builds the repair screen's UI-state LiveData, seeded with IDLE so that observers get a value
 * immediately.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairViewModel.RepairState

internal object CurrentUIStateInitializer : () -> MutableLiveData<RepairState> {
	override fun invoke(): MutableLiveData<RepairState> {
		return MutableLiveData(RepairState.IDLE)
	}
}
