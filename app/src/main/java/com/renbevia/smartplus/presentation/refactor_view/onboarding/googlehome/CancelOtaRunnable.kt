/*
 * Ends an OTA upgrade: it stops the BLE scan on the calling thread, then on the UI thread cancels
 * the download and the unprovisioned upgrade, resets the upgrade UI and shows a snackbar.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import android.widget.RelativeLayout

import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.Utility

internal class CancelOtaRunnable(private val activity: GoogleHomeActivity) : Runnable {
    override fun run() {
        activity.stopBLEScan()
        activity.runOnUiThread {
            // Skipped when no download manager is set.
            activity.mViewModel.downLoadManager?.cancel()
            activity.mBLEViewModel.stopUnProvisionedOTAUpgrade()
            activity.upgradeCancel()
            val message: String = activity.getString(R.string.device_upgrade_cancelled)
            Utility.snackBar(message, activity.findViewById<RelativeLayout>(R.id.container))
        }
    }
}
