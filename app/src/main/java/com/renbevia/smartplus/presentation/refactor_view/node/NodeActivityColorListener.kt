/*
 * Passes colour picker events for a node screen to the activity's view model. onTouchStart sets a
 * tracking flag and starts view-model tracking. Each move or selection stores colour and
 * saturation and, only while tracking, sends them with the activity's lightness. onTouchEnd clears
 * the flag, pauses 300 ms, logs and resends the last colour, saves hue and saturation, and stops
 * tracking.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import androidx.lifecycle.lifecycleScope

import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class NodeActivityColorListener(private val activity: NodeActivity) :
    DiamondPickerControl.OnColorChangeListener {
    /**
     * Hue angle from Utility.colorToAngle truncated to Int; this, not the raw colour, is what
     * saveHueValue stores.
     */
    var hueVal = 0
    var mColor = 0
    var lastSaturation = 0
    private var mIsTrackingStarted = false


    override fun onColorMoved(color: Int, saturation: Int) {
        activity.apply {
            lifecycleScope.launch {
                mColor = color
                lastSaturation = saturation
                if (mIsTrackingStarted) {
                    mViewModel.checkAndCalculateColor(
                        color, saturation, mNodeName,lightnessPercent
                    )
                    hueVal = Utility.colorToAngle(color).toInt()
                }
            }
        }
    }

    override fun onColorSelected(color: Int, saturation: Int) {
        activity.apply {
            lifecycleScope.launch {
                mColor = color
                lastSaturation = saturation

                if (mIsTrackingStarted) {
                    mViewModel.checkAndCalculateColor(
                        color, saturation, mNodeName,lightnessPercent
                    )
                }
                // Unlike onColorMoved, a selection updates the hue even when tracking is off, so
                // it still affects the hue saved at the next touch end.
                hueVal = Utility.colorToAngle(color).toInt()
            }
        }
    }


    override fun onTouchEnd() {
        activity.apply {
            // When showErrorMessage returns false nothing changes: the flag stays set and tracking
            // is not stopped.
            if (!activity.showErrorMessage()) return
            lifecycleScope.launch {
                mIsTrackingStarted = false
                Timber.i("TouchUp")
                delay(300)
                FileWrite.getInstance()
                    .save(
                        "$mNodeName switch HSL[mColor - $mColor," +
                                "saturation - $lastSaturation, lightness - $lightnessPercent]"
                    )

                // Resends the last stored colour after the pause, because moves during the pause
                // were stored but not sent.
                mViewModel.checkAndCalculateColor(
                    mColor, lastSaturation, mNodeName,lightnessPercent
                )

                mViewModel.saveHueValue(mNodeName, hueVal, lastSaturation)
                mViewModel.stopTracking()
            }
        }
    }

    override fun onTouchStart() {
        mIsTrackingStarted = true
        Timber.i("TouchDown")
        activity.mViewModel.startTracking()
    }
}
