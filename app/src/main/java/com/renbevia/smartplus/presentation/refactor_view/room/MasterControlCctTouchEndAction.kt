/*
 * Finishes a CCT drag. It clears the tracking flag, commits the last CCT to the fragment, cancels
 * a running colour picker timer, waits briefly, then logs and sends that CCT without checking the
 * flag. It then restarts the timer and stops tracking in the view model.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.delay

internal class MasterControlCctTouchEndAction(
    private val listener: MasterControlCctListener,
) {
    suspend fun run() {
        // Cleared first, so move or select actions that run during the pause below no longer send
        // values.
        listener.mIsTrackingStarted = false
        listener.fragment.deviceLastCCT = listener.cctValue
        if (listener.fragment.isTimerActiveColorPicker) {
            listener.fragment.countDownTimerColorPicker?.cancel()
            listener.fragment.isTimerActiveColorPicker = false
        }
        delay(300)
        FileWrite.getInstance()
            .save("${listener.fragment.mViewModel.groupName} switch CTL[cct - ${listener.fragment.deviceLastCCT} lightness - ${listener.fragment.lightnessPercent}]")
        listener.fragment.mViewModel.changeCTLValue(
            listener.fragment.deviceLastCCT,
            listener.fragment.mViewModel.groupName,
            listener.fragment.lightnessPercent,
        )
        listener.fragment.startTimerColorPicker(true)
        listener.fragment.mViewModel.stopTracking()
    }
}
