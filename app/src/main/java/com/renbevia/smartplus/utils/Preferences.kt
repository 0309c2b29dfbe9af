/*
 * Reads one boolean from the app's default SharedPreferences; a missing key counts as false.
 */
package com.renbevia.smartplus.utils

import android.content.Context
import androidx.preference.PreferenceManager

object Preferences {

    private const val KEY_DEVICE_IS_SHARE = "device_is_share"

    /** True when this phone uses a network shared from another account (its devices are only reset on delete). */
    fun getDeviceIsShareStatus(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DEVICE_IS_SHARE, false)
}
