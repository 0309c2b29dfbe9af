/*
 * Builds routine task rows from the mesh engine's groups and devices, reading
 * `MeshEngineManager.shared.mEngine` on every call instead of keeping a copy.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager

class RoutineTaskViewModel(application: Application): AndroidViewModel(application) {
    /**
     * Groups come before devices. Each call builds new beans that carry only a name and isGroup.
     */
    fun getAllDevices(): MutableList<RoutineTaskBean> {
        // A new mutable list is made on each call, so a caller such as RoutineTaskAdapter can keep
        // and clear it without touching other results.
        val routineTasks = mutableListOf<RoutineTaskBean>()
        for(group in MeshEngineManager.shared.mEngine.getAllGroups()) {
            routineTasks.add(
                RoutineTaskBean(
                    group,
                    isGroup = true
                )
            )
        }

        for(device in MeshEngineManager.shared.mEngine.getAllDevices()) {
            routineTasks.add(
                RoutineTaskBean(
                    device,
                    isGroup = false
                )
            )
        }

        // Empty when the engine has no groups or devices.
        return routineTasks
    }
}
