/*
 * Shows a warning dialog on the main thread when a device disconnects during OTA, with the
 * activity set as its dialogDelegate. OtaDisconnectPop is a suspending wrapper that makes a new
 * ShowPopTask on each call.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShowPopTask(private val activity: GoogleHomeActivity) {
    suspend fun showPop() {
        // Switching to Main lets callers run on any dispatcher. The call resumes once show has
        // been called, not when the dialog is closed.
        withContext(Dispatchers.Main) {
            GenericWarningFragmentDialog.newInstance(
                activity.getString(R.string.error_ota_upgrade_failed),
                activity.getString(R.string.device_disconnect_while_ota),
                activity.getString(R.string.label_ok),
                activity.getString(R.string.label_cancel)
            ).apply {
                // The qualified this refers to the task's activity, not the dialog that apply
                // receives.
                dialogDelegate = this@ShowPopTask.activity
            }.show(activity.supportFragmentManager, GenericWarningFragmentDialog::class.java.simpleName)
        }
    }
}

internal object OtaDisconnectPop {
    suspend fun showPopSuspend(activity: GoogleHomeActivity) = ShowPopTask(activity).showPop()
}
