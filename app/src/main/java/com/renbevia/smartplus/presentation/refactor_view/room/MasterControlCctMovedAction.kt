/*
 * Stores a CCT value from the picker on the listener and, only while tracking is active, sends it
 * to the view model with the group name and the fragment's lightness.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

internal class MasterControlCctMovedAction(
    private val listener: MasterControlCctListener,
    private val cct: Int,
) {
    fun run() {
        listener.cctValue = cct
        // When tracking is off, only the stored value changes.
        if (listener.mIsTrackingStarted) {
            listener.fragment.mViewModel.changeCTLValue(
                cct,
                listener.fragment.mViewModel.groupName,
                listener.fragment.lightnessPercent,
            )
            listener.fragment.mViewModel.changeCTLValue(
                cct,
                listener.fragment.mViewModel.groupName,
                listener.fragment.lightnessPercent,
            )
        }
    }
}
