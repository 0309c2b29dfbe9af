/*
 * Passes colour-temperature picker events for a node screen to the activity's view model.
 * onTouchStart sets a tracking flag and starts view-model tracking. Each move or selection stores
 * the latest value and, only while tracking, sends it with the activity's lightness. onTouchEnd
 * clears the flag, pauses, logs and resends the last value, saves it and stops tracking.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.lifecycleScope

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class NodeActivityCctListener(private val activity: NodeActivity) :
    DiamondPickerControl.OnCCTChangeListener {
    /**
     * Set by onTouchStart and cleared inside the coroutine launched by onTouchEnd; while false,
     * incoming values are stored but not sent.
     */
    private var mIsTrackingStarted = false
    /**
     * Starts at 2700 until the picker reports a value; onTouchEnd sends and saves whatever this
     * holds.
     */
    var cctVal = 2700

    override fun onCCTMoved(cct: Int) {
        activity.apply {
            lifecycleScope.launch {
                cctVal = cct
                if (mIsTrackingStarted) {
                    findViewById<AppCompatEditText>(R.id.aet_cct).setText(cctVal.toString())
                    mViewModel.changeCTLValue(cct, mNodeName,lightnessPercent)
                }
            }
        }
    }

    override fun onCCTSelected(cct: Int) {
        activity.apply {
            lifecycleScope.launch {
                cctVal = cct
                if (mIsTrackingStarted) {
                    mViewModel.changeCTLValue(cct, mNodeName,lightnessPercent)
                }
            }
        }
    }

    override fun onTouchEnd() {
        activity.apply {
            // When showErrorMessage returns false nothing below runs, so the flag stays set and
            // stopTracking is not called.
            if (!activity.showErrorMessage()) return
            lifecycleScope.launch {
                mIsTrackingStarted = false
                // The flag is already cleared, so moves arriving during this 300 ms pause update
                // cctVal without sending it; the value read afterwards is the one logged, sent and
                // saved.
                delay(300)
                FileWrite.getInstance()
                    .save("$mNodeName switch CTL[cct - $cctVal lightness - $lightnessPercent]")
                mViewModel.changeCTLValue(cctVal, mNodeName,lightnessPercent)
                mViewModel.saveTemperatureValue(mNodeName, cctVal)
                mViewModel.stopTracking()
            }
            Timber.i("TouchUp")
        }
    }

    override fun onTouchStart() {
        mIsTrackingStarted = true
        Timber.i("TouchDown")
        activity.mViewModel.startTracking()
    }
}
