/*
 * Shows a tips dialog as wide as the screen less 40 dp, for example 1080 px minus getDp(40). Its
 * confirm button requests location permission with the activity's request code and then closes the
 * dialog.
 */
package com.renbevia.smartplus.refactor_common

import android.util.DisplayMetrics
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.getDp
import com.renbevia.smartplus.presentation.refactor_view.dialog.TipsDialog

internal class LocationRationaleDialog(
    private val activity: BaseActivity,
    private val displayMetrics: DisplayMetrics
) {

    fun show() {

        val fragmentManager = activity.supportFragmentManager
        val tipsDialog = TipsDialog(R.layout.dialog_tips)
        tipsDialog.mWidth = displayMetrics.widthPixels - getDp(40)
        tipsDialog.sureClick {

            activity.mPermissionManager.requestLocationPermission(
                activity,
                activity.requestCodePermissionLocation
            )
            tipsDialog.dismiss()
        }

        // Back presses and outside taps do not dismiss it.
        tipsDialog.isCancelable = false
        tipsDialog.show(fragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
    }

}
