/*
 * Feeds the view model's Boolean connectivity flow into a collector tied to the caller's scope.
 * check suspends until the flow ends or that scope is cancelled.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import kotlinx.coroutines.CoroutineScope

internal class DoCheckingMonitor(val model: MeshRepairViewModel) {

	suspend fun check(scope: CoroutineScope) {
		model.mNetConnectivity.collect(DoCheckingMonitorCollector(this@DoCheckingMonitor, scope))
	}
}
