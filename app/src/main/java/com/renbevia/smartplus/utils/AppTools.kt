/*
 * Static helpers with no shared state: reading firmware files, trimming node display names,
 * checking and requesting the Bluetooth and location permissions, building a timestamp string, and
 * pretty-printing JSON with sorted keys through a recursive copy.
 */
package com.renbevia.smartplus.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppTools {

    /** The request code BaseActivity.onRequestPermissionsResult handles. */
    private const val REQUEST_CODE_PERMISSIONS = 101

    /** The firmware image at this path, or null when there is no such file. */
    fun readFirmware(fileName: String): ByteArray? = File(fileName).takeIf { it.isFile }?.readBytes()

    /** The name shown for a node: the part before the first '#' (the rest tags the device type). */
    fun getDisplayName(nodeName: String): String = nodeName.substringBefore("#")

    /**
     * Build.VERSION_CODES.S is API 31, the level where the Bluetooth runtime permissions checked
     * below exist.
     */
    fun isGreaterThanAndroid12(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** True when the permissions PermissionUtil requests are all granted. */
    fun checkPermissions(activity: AppCompatActivity): Boolean {
        val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // On API 31 and up, five permissions must all be granted: the two location ones and three
        // Bluetooth ones. Below that, only the two location permissions are needed.
        val needed = if (isGreaterThanAndroid12()) location + listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        ) else location
        return needed.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Nothing is returned here; the outcome reaches the activity's onRequestPermissionsResult
     * under REQUEST_CODE_PERMISSIONS.
     */
    fun requestPermissions(activity: Activity, vararg permissions: String) =
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSIONS)

    /**
     * Gives the current local time as 14 digits, year first, so the strings sort in time order.
     * Locale.US keeps the digits ASCII.
     */
    fun timestampToString(): String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())

    /** The JSON pretty-printed with the keys of every object in alphabetical order. */
    fun sortingGsonString(json: String): String =
        GsonBuilder().setPrettyPrinting().create().toJson(sorted(JsonParser.parseString(json)))

    /**
     * Builds a new tree instead of changing the input. Objects are refilled in key order, arrays
     * keep their element order but have their nested objects sorted, and primitives and JsonNull
     * are returned as they are. Example: {"b":1,"a":[{"d":2,"c":3}]} comes out as a then b, with
     * the inner object as c then d.
     */
    private fun sorted(element: JsonElement): JsonElement = when {
        element.isJsonObject -> JsonObject().also { sortedObject ->
            element.asJsonObject.entrySet().sortedBy { it.key }.forEach { sortedObject.add(it.key, sorted(it.value)) }
        }
        element.isJsonArray -> JsonArray().also { sortedArray -> element.asJsonArray.forEach { sortedArray.add(sorted(it)) } }
        else -> element
    }
}
