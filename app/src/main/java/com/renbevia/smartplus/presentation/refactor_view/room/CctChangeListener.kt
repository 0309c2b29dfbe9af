package com.renbevia.smartplus.presentation.refactor_view.room

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import kotlinx.coroutines.launch
import timber.log.Timber

internal class CctChangeListener(private val fragment: MasterControlFragment) :
    DiamondPickerControl.OnCCTChangeListener {
    /**
     * The default 2700 falls in the cWGroupLight branch until a move or select arrives.
     */
    var cctValue = 2700
    var mIsTrackingStarted = false

    override fun onCCTMoved(cct: Int) {
        fragment.lifecycleScope.launch {
            cctValue = cct
        }
    }

    override fun onCCTSelected(cct: Int) {
        fragment.lifecycleScope.launch {
            cctValue = cct
        }
    }

    override fun onTouchEnd() {

        if (!fragment.showErrorMessage()) {
            return
        }
        fragment.lifecycleScope.launch {
            // Integer math on the picked value, e.g. 2700 gives 270000 / 2000 - 50 = 85, and 6500
            // gives 325 - 50 = 275.
            val p = cctValue * 100 / 2000 - 50
            fragment.mViewModel.stopTracking()
            // Above 2700 uses temperatureGroupLight with 4, otherwise cWGroupLight with 6. The
            // same threshold decides whether showHSpline runs.
            val delegate = if (cctValue > 2700) fragment.temperatureGroupLight() else fragment.cWGroupLight()
            if (null != delegate) {
                fragment.mViewModel.setGroupCT(delegate, if (cctValue > 2700) 4 else 6, p)
            }
            if (cctValue <= 2700) fragment.showHSpline()
            mIsTrackingStarted = false
        }
    }

    override fun onTouchStart() {
        mIsTrackingStarted = true
        Timber.i("TouchDown")
        fragment.mViewModel.startTracking()
    }
}
