/*
 * Turns diamond-picker CCT callbacks into coroutine actions on the fragment's lifecycle scope.
 * Each action is handed this listener, so it can read and update cctValue and mIsTrackingStarted.
 * Touch start is handled inline: it sets the tracking flag and starts tracking in the fragment's
 * view model.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import kotlinx.coroutines.launch

/**
 * Listens to the group's CCT diamond: while a touch is tracked each value is sent to the group; at
 * touch end the last one is sent again and saved after the delay.
 */
internal class MasterControlCctListener(val fragment: MasterControlFragment) : DiamondPickerControl.OnCCTChangeListener {
    /**
     * Starts at the picker's minimum; the action objects are handed this listener and can change
     * it.
     */
    var cctValue = DiamondPickerControl.MIN_CCT
    var mIsTrackingStarted = false

    /**
     * Each callback launches its own coroutine, so actions from quick moves are not awaited in
     * turn, and all are cancelled with the fragment's lifecycle.
     */
    override fun onCCTMoved(cct: Int) {
        fragment.lifecycleScope.launch { MasterControlCctMovedAction(this@MasterControlCctListener, cct).run() }
    }

    override fun onCCTSelected(cct: Int) {
        fragment.lifecycleScope.launch { MasterControlCctSelectedAction(this@MasterControlCctListener, cct).run() }
    }

    /**
     * Runs synchronously, so the flag and the view model's tracking are set before any later
     * callback is handled.
     */
    override fun onTouchStart() {
        mIsTrackingStarted = true
        fragment.mViewModel.startTracking()
    }

    override fun onTouchEnd() {
        // As with the colour listener, nothing is sent or saved without a mesh connection.
        if (!fragment.showErrorMessage()) return
        // Launched only when showErrorMessage returned true; this method does not clear
        // mIsTrackingStarted itself.
        fragment.lifecycleScope.launch { MasterControlCctTouchEndAction(this@MasterControlCctListener).run() }
    }
}
