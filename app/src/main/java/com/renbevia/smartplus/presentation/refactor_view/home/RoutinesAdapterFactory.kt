/*
 * Builds a horizontal routines adapter that starts with an empty list. Tapping an item runs that
 * routine through the home activity's performRoutine.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesHorizontalAdapter

internal class RoutinesAdapterFactory(
    private val activity: HomeActivity,
) : () -> RoutinesHorizontalAdapter {

    override fun invoke(): RoutinesHorizontalAdapter {
        return RoutinesHorizontalAdapter(
            routinesArrayList = ArrayList(),
            deviceClick = { it: RoutineBean -> activity.performRoutine(it) }
        )
    }
}
