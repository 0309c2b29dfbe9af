/*
 * Reacts to connectivity values by ignoring false; the first true cancels the watching scope,
 * marks the mesh connected and hides progress.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairViewModel.RepairState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class DoCheckingMonitorCollector(private val monitor: DoCheckingMonitor, private val scope: CoroutineScope) :
	FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		if (value) {
			// Connected: stop waiting and report the mesh as connected
			scope.cancel()
			monitor.model.mCurrentUIState.value = RepairState.MESH_CONNECTED
			monitor.model.mProgressBarState.value = false
		}
	}
}
