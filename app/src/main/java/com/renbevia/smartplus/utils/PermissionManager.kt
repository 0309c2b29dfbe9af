package com.renbevia.smartplus.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import javax.inject.Inject

/**
 * Wraps the checks and requests for the location and storage runtime permissions.
 */
class PermissionManager @Inject constructor() {

    var context: Context? = null

    companion object {
        const val LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION
        const val STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }

    /**
     * This method hasPermission is to check if the application
     * has the user permission required to run the application or not.
     * @param permissionName It is the string which represent the required permission.
     * For example : Manifest.permission.ACCESS_FINE_LOCATION
     * @return it return true if permission is granted else false.
     * */
    private fun hasPermission(context: Context, permissionName: String) =
        ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED

    /**
     * This method hasLocationPermission is to check if the application has the gps permission required
     * to run the application or not.
     * @return This method return true if location permission is granted else false.
     * */
    fun hasLocationPermission(context: Context): Boolean {
        // Below API 23 (M), permissions are granted at install time, so there is nothing to check
        // at runtime.
        if (!isMarshmallowAndAbove()) return true
        return hasPermission(context, LOCATION_PERMISSION)
    }

    fun isMarshmallowAndAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * This method hasStoragePermission is to check if the application has the external storage
     * permission required to run the application or not.
     * @return This method return true if storage permission is granted else false.
     * */
    fun hasStoragePermission(context: Context): Boolean {
        if (!isMarshmallowAndAbove()) return true
        // From Android 11 (R), this check reads all-files access through
        // Environment.isExternalStorageManager() instead of WRITE_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            hasPermission(context, STORAGE_PERMISSION)
        } else {
            Environment.isExternalStorageManager()
        }
    }

    /**
     * This method askPermission is to ask for the application required permission to run
     * the application or not.
     * @param permissionString It is the string which represent the required permission.
     * For example : Manifest.permission.ACCESS_FINE_LOCATION*/
    private fun <T : Activity> askPermission(
        activity: T, permissionString: String, requestCode: Int
    ) {
        // The user's answer comes back later in the activity's onRequestPermissionsResult under
        // this requestCode, not as a result of this call.
        ActivityCompat.requestPermissions(activity, arrayOf(permissionString), requestCode)
    }

    /**
     * This method requestLocationPermission is to ask for the application location required permission to run
     * the application or not.
     */
    fun <T : Activity> requestLocationPermission(activity: T, requestCode: Int) =
        askPermission(activity, LOCATION_PERMISSION, requestCode)

    /**
     * This method requestStoragePermssion is to ask for the application storage required permission to run
     * the application or not. From Android 11 (R) it opens the all-files access setting that
     * hasStoragePermission reads.
     */
    fun <T : Activity> requestStoragePermssion(activity: T, requestCode: Int) =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) askPermission(activity, STORAGE_PERMISSION, requestCode)
        else activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName)), requestCode)
}
