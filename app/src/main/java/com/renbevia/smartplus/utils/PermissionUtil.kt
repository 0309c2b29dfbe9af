/*
 * Checks whether AppTools reports the needed permissions as granted, and if not, shows a confirm
 * dialog that requests them. checkPermissionsAndTryRequest returns true only when the check
 * passes, which also resets count. While permissions are missing, it returns false every time and
 * shows the dialog only while count is below MAX_COUNT. The dialog does not report the request's
 * outcome, so callers must check again later.
 */
package com.renbevia.smartplus.utils

import android.Manifest
import androidx.appcompat.app.AppCompatActivity
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.dp
import com.renbevia.smartplus.presentation.refactor_view.dialog.TipsDialog

object PermissionUtil {

    /**
     * Counts the tips dialogs shown. Once it reaches MAX_COUNT, later calls show no dialog and
     * return false until the permissions are granted.
     */
    private var count = 0
    private const val MAX_COUNT = 1

    /**
     * 检查权限
     */
    fun checkPermission(activity: AppCompatActivity): Boolean {
        return AppTools.checkPermissions(activity)
    }

    /**
     * 检查并且尝试请求权限
     */
    fun checkPermissionsAndTryRequest(activity: AppCompatActivity): Boolean {
        // Example with MAX_COUNT 1: the first failed call shows the dialog and sets count to 1,
        // and the second failed call returns false here with no dialog.
        if (count >= MAX_COUNT && !checkPermission(activity)) {
            return false
        }
        return if (!checkPermission(activity)) {
            // Stops count at MAX_COUNT + 10, which is 11.
            if (count < MAX_COUNT + 10) {
                count++
            }
            val displayMetrics = activity.resources.displayMetrics
            val dialog = TipsDialog(R.layout.dialog_tips).apply {
                mWidth = displayMetrics.widthPixels - 40.dp
                sureClick {
                    // From Android 12, the Bluetooth scan, connect and advertise permissions are
                    // requested along with both location permissions. Earlier versions get
                    // location only.
                    if (AppTools.isGreaterThanAndroid12()) {
                        AppTools.requestPermissions(
                            activity,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    } else {
                        AppTools.requestPermissions(
                            activity,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    }
                    dismiss()
                }
                // The dialog is marked not cancelable, so it is meant to close through its confirm
                // action.
                isCancelable = false
            }
            activity.supportFragmentManager.let {
                dialog.show(it, "androidx.preference.PreferenceFragment.DIALOG")
            }
            false
        } else {
            // The count is reset only on this path, when a check succeeds.
            count = 0
            true
        }
    }
}
