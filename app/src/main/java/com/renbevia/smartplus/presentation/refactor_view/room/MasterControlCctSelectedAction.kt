/*
 * Stores the selected CCT on the listener and sends it to the view model with the group name and
 * lightness, but only while tracking is active.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

internal class MasterControlCctSelectedAction(
    private val listener: MasterControlCctListener,
    private val cct: Int,
) {
    fun run() {
        listener.cctValue = cct
        if (listener.mIsTrackingStarted) {
            listener.fragment.mViewModel.changeCTLValue(
                cct,
                listener.fragment.mViewModel.groupName,
                listener.fragment.lightnessPercent,
            )
        }
    }
}
