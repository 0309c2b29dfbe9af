/*
 * Records Firebase Analytics events for adding and deleting devices and rooms, plus a user address
 * event built from the device's location. The location methods store coordinates in the shared
 * latLng array and launch a coroutine on the main-thread scope. That coroutine reverse-geocodes
 * the coordinates on the IO dispatcher and logs the resulting text as a user_address event. Every
 * event goes through sendEvent, and each ITEM_ID is a fixed prefix followed by the current epoch
 * milliseconds. Address events need coarse location permission granted beforehand; without it,
 * nothing is read and nothing is logged.
 */
package com.renbevia.smartplus.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnalyticsManager constructor(private val mFireBaseAnalytics: FirebaseAnalytics) {
    /**
     * SupervisorJob keeps one failed address job from cancelling the scope or later jobs. Main
     * means sendEventToFirebase runs on the main thread once the IO lookup returns.
     */
    val coroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds latitude at index 0 and longitude at index 1. It stays null until a fix is found, and
     * a later read that finds no location leaves the older fix in place.
     */
    var latLng: DoubleArray? = null

    /**
     * Stores the fused provider's last location and launches the address event only when that
     * location is non-null. Because the listener is tied to the activity, it is removed if the
     * activity stops first.
     */
    private fun getLocationFromFusedLocationProviderClient(context: Activity) {
        val mFusedLocationClient =
            LocationServices.getFusedLocationProviderClient(context)

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            mFusedLocationClient.lastLocation.addOnSuccessListener(
                context
            ) { location: Location? ->
                if (location != null) {
                    latLng = doubleArrayOf(
                        location.latitude,
                        location.longitude
                    )
                    coroutineScope.launch {
                        sendEventToFirebase(
                            getAddressFromLocation(context)
                        )
                    }
                }
            }
        }
    }


    /**
     * Only the network provider's cached location is read, so GPS being enabled alone passes the
     * outer check but stores nothing. The event is launched whether or not latLng was set, so with
     * no fix it is logged with a null name or reuses an older fix.
     */
    private fun getLocationFromLocationManager(context: Activity) {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val lm =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            if (gpsEnabled || networkEnabled) { // location is enable
                if (networkEnabled) {
                    val locationNetwork: Location? =
                        lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (locationNetwork != null) {
                        latLng = doubleArrayOf(
                            locationNetwork.latitude,
                            locationNetwork.longitude
                        )
                    }
                }
            }
            coroutineScope.launch {
                sendEventToFirebase(
                    getAddressFromLocation(context)
                )
            }
        }
    }

    private fun sendEvent(
        key: String,
        bundle: Bundle
    ) {
        mFireBaseAnalytics.logEvent(key, bundle)
    }

    /**
     * Returns null when latLng is null, when the geocoder returns null or an empty list, or when
     * an IOException is thrown. Example: the parts "Kent", "England", "United Kingdom" give "Kent,
     * England, United Kingdom", and a null part is written as the text "null".
     */
    suspend fun getAddressFromLocation(context: Activity): String? {
        val geoCoder = Geocoder(context, Locale.getDefault())
        var address: String? = null
        // The geocoder lookup blocks, so it runs off the main thread, and the result returns to
        // the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                if (latLng != null) {
                    val addresses =
                        geoCoder.getFromLocation(latLng!![0], latLng!![1], 1)
                    if (addresses != null) {
                        if (addresses.isNotEmpty()) {
                            val found = addresses[0]
                            address =
                                found.subAdminArea + ", " + found.adminArea + ", " + found.countryName
                        }
                    } else {
                        // No geocoder backend or no match: report no address
                        return@withContext null
                    }
                }
            } catch (e: IOException) {
                // Geocoder lookup failed: fall through with whatever was resolved
            }
            address
        }
    }

    fun sendAddDeviceEvent(deviceName: String, roomName: String, deviceCount: Int) {
        val bundle = Bundle()
        // Appending milliseconds makes ids unique only across different milliseconds, for example
        // "add_device" followed by 1700000000000.
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID,
            "add_device" + System.currentTimeMillis()
        )
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "$deviceName to $roomName")
        // The count is stored as a string parameter, not a numeric one.
        bundle.putString("device_count", deviceCount.toString())
        bundle.putString(
            FirebaseAnalytics.Param.CONTENT_TYPE,
            "add_device_to_room"
        )
        sendEvent("add_device_to_room", bundle)

    }


    fun sendAddRoomEvent(roomName: String) {
        val bundle = Bundle()
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID,
            "add_room" + System.currentTimeMillis()
        )
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, roomName)
        bundle.putString(
            FirebaseAnalytics.Param.CONTENT_TYPE,
            "add_room_to_network"
        )
        sendEvent("add_room_to_network", bundle)
    }

    /**
     * The public address entry point uses only the LocationManager path.
     */
    fun sendAddressEvent(context: Activity) {
        getLocationFromLocationManager(context)
    }

    fun sendDeleteDeviceEvent(deviceName: String, roomName: String, deviceCount: Int) {
        val bundle = Bundle()
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID,
            "delete_device" + System.currentTimeMillis()
        )
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "$deviceName to $roomName")
        bundle.putString("device_count", deviceCount.toString())
        bundle.putString(
            FirebaseAnalytics.Param.CONTENT_TYPE,
            "delete_device_from_room"
        )
        sendEvent("delete_device_from_room", bundle)
    }


    /**
     * Called after geocoding; a null result puts a null ITEM_NAME into the bundle.
     */
    fun sendEventToFirebase(
        result: String?
    ) {
        val bundle = Bundle()
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID,
            "user_address" + System.currentTimeMillis()
        )
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, result)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user_address")
        sendEvent("user_address", bundle)
    }
}
