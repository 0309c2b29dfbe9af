/*
 * Decides which location prompt an activity shows. From Marshmallow up, a granted permission
 * dismisses any open permission popup, resets the stored rejection count, and then either
 * dismisses the system-location popup or asks the user to switch location on. A missing permission
 * reads the stored count and shows either the in-app rationale dialog or the app-settings popup.
 * All popups belong to the given BaseActivity, and the count lives in the default
 * SharedPreferences.
 */
package com.renbevia.smartplus.refactor_common

import android.content.SharedPreferences
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil

internal class EnableLocationChecker(
    private val activity: BaseActivity
) {

    internal fun check() {
        // Below Marshmallow the check does nothing, because runtime permissions start at that
        // level.
        if (activity.mPermissionManager.isMarshmallowAndAbove()) {
            if (activity.mPermissionManager.hasLocationPermission(activity)) {
                LogUtil.d("alex_check location access is granted already")
                // The count is reset only while a permission popup is still held, so a grant with
                // no popup leaves the stored count as it was.
                if (activity.toSetLocationPermissionPopup != null) {
                    activity.toSetLocationPermissionPopup!!.dismiss()
                    val preferences: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                    val mEditor = preferences.edit()
                    mEditor.putInt(Constants.KEY_USER_REJECT_LOCATION_ACCESS_COUNT, 0) //Clear Flag
                    mEditor.apply()
                }
                if (activity.isLocationEnabled()) {
                    if (activity.toSystemlocationSettingsPopup != null) {
                        activity.toSystemlocationSettingsPopup!!.dismiss()
                    }
                } else {
                    activity.showSwitchOnSystemLocationPopup()
                }
            } else {
                LogUtil.d("alex_check location access is not granted yet")
                val preferences: SharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                // A missing key reads as 0, so a first-time user gets the rationale; counts 0 and
                // 1 show it, and 2 or more go to settings.
                val toShowLocationPermissionPopupCount =
                    preferences.getInt(Constants.KEY_USER_REJECT_LOCATION_ACCESS_COUNT, 0)
                LogUtil.d("alex_check the count of showing location rationale -> $toShowLocationPermissionPopupCount")
                // Below two rejections ask again in-app, otherwise point the user to the app settings
                if (toShowLocationPermissionPopupCount < 2) {

                    val displayMetrics = activity.resources.displayMetrics
                    // Showing waits until the activity is resumed, so the dialog fragment is never
                    // committed after the activity's state is saved.
                    activity.lifecycleScope.launchWhenResumed {
                        LocationRationaleDialog(activity, displayMetrics).show()
                    }

                } else {
                    activity.showGrantLocationToAppPopup()
                }
            }
        }
    }

}
