package com.renbevia.smartplus.presentation.refactor_view.home

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import kotlinx.coroutines.sync.withLock

internal class AllDefectiveDeviceChecker(
	private val model: MeshRepairViewModel,
	private val deviceList: List<String>
) {
	suspend fun run() {
		// Node phases are queried one device at a time under the shared mutex
		deviceList.map {
			// Locking per device lets other users of the same mutex run between queries.
			model.getNodePhaseMutex.withLock {
				MeshEngineManager.shared.mEngine.getNodePhase(it)?.let { phase ->
					phase.toInt()
					Unit
				}
			}
		}
	}
}
