/*
 * Relays colour diamond picker events to the master control fragment. Select and move events store
 * the colour and saturation, and they send them with the group name and lightness only while a
 * touch is in progress. Touch end cancels the colour picker timer, waits, logs and sends the final
 * colour unconditionally, restarts the timer and stops tracking.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Listen Master light Control
 * Change Group color, lightness, saturation
 */
internal class MasterControlColorListener(
    private val fragment: MasterControlFragment,
) : DiamondPickerControl.OnColorChangeListener {
    /**
     * Last colour reported by the picker; this value is sent on touch end.
     */
    var mColor = 0
    /**
     * Hue angle from colorToAngle, copied to deviceLastHue on touch end.
     */
    var hueVal = 0
    /**
     * Set by onTouchStart and cleared inside onTouchEnd's coroutine; it gates the sends from
     * select and move events.
     */
    private var mIsTrackingStarted = false
    override fun onColorSelected(color: Int, saturation: Int) {
        fragment.lifecycleScope.launch {
            mColor = color
            fragment.deviceLastSaturation = saturation
            if (mIsTrackingStarted) {
                fragment.mViewModel.checkAndCalculateColor(
                    color,
                    saturation,
                    fragment.mViewModel.groupName,
                    fragment.lightnessPercent,
                )
            }
            // On select the hue updates even when not tracking, while on move it updates only
            // while tracking.
            hueVal = fragment.colorToAngle(color).toInt()
        }
    }

    override fun onColorMoved(color: Int, saturation: Int) {
        fragment.lifecycleScope.launch {
            mColor = color
            fragment.deviceLastSaturation = saturation
            if (mIsTrackingStarted) {
                fragment.mLastClickTime = 0
                fragment.mViewModel.checkAndCalculateColor(
                    color,
                    saturation,
                    fragment.mViewModel.groupName,
                    fragment.lightnessPercent,
                )
                hueVal = fragment.colorToAngle(color).toInt()
            }
        }
    }

    override fun onTouchStart() {
        mIsTrackingStarted = true
        Timber.i("TouchDown")
        fragment.mViewModel.startTracking()
    }

    override fun onTouchEnd() {
        // When showErrorMessage() returns false, nothing below runs, so the tracking flag stays
        // set and no final colour is sent.
        if (!fragment.showErrorMessage()) {
            return
        }
        fragment.lifecycleScope.launch {
            mIsTrackingStarted = false
            Timber.i("TouchUp")
            fragment.deviceLastHue = hueVal
            if (fragment.isTimerActiveColorPicker) {
                fragment.countDownTimerColorPicker?.cancel()
                fragment.isTimerActiveColorPicker = false
            }
            // Suspends for 300 ms inside lifecycleScope, so the pause does not block the main
            // thread.
            delay(300)
            FileWrite.getInstance()
                .save("${fragment.mViewModel.groupName} switch HSL[mColor - $mColor,saturation - ${fragment.deviceLastSaturation}, lightness - ${fragment.lightnessPercent}]")
            fragment.mViewModel.checkAndCalculateColor(
                mColor,
                fragment.deviceLastSaturation,
                fragment.mViewModel.groupName,
                fragment.lightnessPercent,
            )
            fragment.startTimerColorPicker()
            fragment.mViewModel.stopTracking()
        }
    }
}
