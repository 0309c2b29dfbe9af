/*
 * Collects shared helpers used across the app: looking up the device type id, firmware file URL
 * and version in a cloud JSON response, building mesh and firmware file paths under the app's
 * files directory, estimating server time, checking connectivity, showing snackbars, and
 * converting bytes, colours and Base64. Every response lookup goes through getResponseKey, which
 * lists the response's top-level keys with jsonToMap and picks the one matching a device name.
 * mInternalMeshFolderPath must be set by setInternalMeshFolderPath before the mesh path helpers
 * run. filePath is assigned only by storeLogToTextFile, so logFilePath cannot be read before the
 * first log write. Other helpers read the Room database, default shared preferences and the mesh
 * engine.
 */
package com.renbevia.smartplus.utils

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_GENERIC_ON_OFF_CLIENT
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_GENERIC_ON_OFF_SERVER
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_CTL
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_DIMMABLE
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_HSL
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class Utility {
    companion object {
        /**
         * Empty until setInternalMeshFolderPath runs; getInternalMeshFolderPath,
         * getFirmwareDestFile and deleteNetworkFiles build their paths from it, so calls made
         * before then use an empty base path.
         */
        private var mInternalMeshFolderPath = ""

        /**
         * Assigned only inside storeLogToTextFile; reading logFilePath before that first write
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var filePath: File

        val logFilePath: File
            get() = filePath

        /**
         * Method to get exact device type id from json response
         * @param result - result String
         * @param deviceName - currently selected device name for device type id.
         * */
        fun getDeviceTypeIdFromResponse(result: String, deviceName: String?): String {
            // getResponseKey returns "" when no top-level key matches or the JSON fails to parse,
            // and in that case the fixed default id below is returned without reading the
            // response.
            val key = getResponseKey(result, deviceName)
            var deviceTypeId = "renbevia-a60-tw"
            if (key.isNotEmpty()) {
                // The matched key names a nested object; its deviceTypeId field is returned, or ""
                // if that field is absent.
                deviceTypeId = JSONObject(result).optJSONObject(key).optString("deviceTypeId")
            }

            Timber.d("Utility deviceTypeId : $deviceTypeId")
            return deviceTypeId
        }

        fun getFirmwareUrlFromResponseEx(result: String, deviceName: String?): String {
            var dName = deviceName
            // Names containing "-H" lose everything from their last hyphen before the lookup, e.g.
            // "Bulb-H2" becomes "Bulb", so hardware variants share the base model's firmware
            // entry.
            if (dName != null && dName.contains("-H")) {
                val index = dName.lastIndexOf('-')
                if (index != -1) {
                    dName = dName.substring(0, index)
                } else {
                    LogUtil.e("The string does not contain a -")
                }
            }

            return getFirmwareUrlFromResponse(result, dName)
        }

        /**
         * Method to get exact device file url from json response (firmware path)
         * @param result - result String
         * @param deviceName - currently selected device name for device type id.
         * */
        fun getFirmwareUrlFromResponse(result: String, deviceName: String?): String {
            var firmwarePath: String

            // Same key matching as the other response lookups; an empty key means no firmware
            // entry exists for this name.
            val key = getResponseKey(result, deviceName)

            // These FileWrite entries mark progress before and after the JSON read in the
            // persisted log.
            FileWrite.instance.save("Utility : getFirmwareUrlFromResponse before Json")
            if (key.isNotEmpty()) {
                val reader = JSONObject(result).optJSONObject(key)

                // fwFile holds the firmware location for the matched model; optString gives ""
                // when it is missing.
                firmwarePath = reader.optString("fwFile")
            } else {
                firmwarePath = ""
            }

            Timber.d(" key  $key  deviceName $deviceName Utility firmwarePath:$firmwarePath")

            FileWrite.instance.save("Utility : getFirmwareUrlFromResponse after Json key->$key")
            return firmwarePath
        }

        /**
         * Method to get exact device file version from json response
         * @param result - result string
         * @param deviceName - currently selected device name for device type id.
         * */
        fun getVersionFromResponse(result: String, deviceName: String?): String {
            try {
                // Any parse exception is caught below and yields "", so callers never see a thrown
                // error.
                val key = getResponseKey(result, deviceName = deviceName)
                val jsonObject = JSONObject(result)
                // optJSONObject gives null for an empty or unmatched key, which falls through to
                // the "" result.
                jsonObject.optJSONObject(key)?.let {
                    return it.optString("version")
                } ?: return ""
            } catch (e: Exception) {
                LogUtil.e(e)
                return ""
            }
        }

        /**
         * Returns the response's top-level key that matches deviceName, or "" when none matches,
         * the name is null, or parsing fails.
         */
        fun getResponseKey(result: String, deviceName: String?): String {
            try {
                // jsonToMap gives index-to-key pairs; only the key names (the map's values) are
                // compared.
                val map = jsonToMap(JSONObject(result))
                // Whitespace is removed and the name lowercased, then only the part before the
                // first hyphen is kept, e.g. "A 60-Tw" becomes "a60-tw" and its prefix "a60".
                val filteredDeviceName = deviceName
                    ?.replace("\\s".toRegex(), "")
                    ?.toLowerCase()
                val deviceNamePrefix = if (!filteredDeviceName.isNullOrEmpty()) {
                    filteredDeviceName.split("-")[0]
                } else ""

                // The check is case-sensitive, so only names with an uppercase "T-" take this
                // path. The whole name minus its last hyphen segment is compared
                // case-insensitively, with whitespace kept, e.g. "XT-12-3" is compared as "XT-12".
                if (deviceName?.contains("T-") == true) {

                    val lastIndexOfHyphen = deviceName.lastIndexOf('-')
                    if (lastIndexOfHyphen != -1) {
                        val deviceFilterName = deviceName.substring(0, lastIndexOfHyphen)

                        // The first key equal to the trimmed name wins; with no match "" is
                        // returned.
                        val filter = map.values.filter {
                            it.equals(deviceFilterName, true)
                        }.firstOrNull()

                        LogUtil.e("comparison string deviceFilterName[$deviceFilterName] for tDevice[$filter]")
                        return filter ?: ""
                    } else {
                        LogUtil.e("The string does not contain a -")
                    }
                } else {
                    // Every other name is matched by normalising each key the same way and
                    // requiring exact equality with the prefix; the key is returned in its
                    // original spelling.
                    map.values.forEach {
                        val resDevice = it
                            .replace("\\s".toRegex(), "")
                            .toLowerCase()

                        if ((deviceNamePrefix == resDevice)) {
                            LogUtil.e("comparison string filteredDeviceName[$deviceNamePrefix] for resDevice[${
                                it.replace(
                                    "\\s".toRegex(), ""
                                ).toLowerCase()
                            }]")
                            return it
                        }
                    }
                }

            } catch (e: Exception) {
                LogUtil.e(e)
            }
            return ""

        }

        fun setInternalMeshFolderPath(context: Context) {
            // The trailing slash lets callers append a file name directly, as getFirmwareDestFile
            // does.
            mInternalMeshFolderPath = context.filesDir.absolutePath + "/mesh/"
        }

        fun getInternalMeshFolderPath(): String {
            return mInternalMeshFolderPath
        }

        /**
         * Estimates server time as the stored server time plus the monotonic time elapsed since it
         * was stored. For example, a stored server time of 1,000,000 ms, a stored elapsed reading
         * of 5,000 and a current reading of 65,000 give 1,060,000. elapsedRealtime counts from
         * boot, including sleep, so changes to the device clock do not affect the estimate.
         */
        fun getServerTimestamp(): Long{
            val appContext = SmartPlusApplication.appContext
            var pref = PreferenceManager.getDefaultSharedPreferences(appContext)
            val ntpServer = pref.getLong(Constants.KEY_SERVER_TIME, -1)
            val oldElapse = pref.getLong(Constants.KEY_ELAPSED_REAL_TIME, -1)
            val nowElapseReal = SystemClock.elapsedRealtime()
            LogUtil.d("get server timestamp scope ntp = $ntpServer   oldElapse = $oldElapse   " +
                    "nowElapse = $nowElapseReal   offset = ${nowElapseReal - oldElapse}")
            // If either preference was never written (default -1), or the device restarted since
            // (its monotonic clock began again below the stored reading), the device wall clock is
            // used instead.
            return if (ntpServer < 0 || oldElapse < 0 || nowElapseReal < oldElapse) {
                return System.currentTimeMillis()
            } else {
                ntpServer + (nowElapseReal - oldElapse)

            }
        }

        fun getTimeFromSystem(): String {
            // Produces day/month/year hours:minutes:seconds on a 24-hour clock, using the device's
            // current time and default locale. A new formatter is created for each call.
            val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
            val date = Date()
            return formatter.format(date)
        }

        /**
         * For checking connection
         */
        suspend fun checkConnectionTask() = withContext(Dispatchers.IO) {
            var result: Boolean
            try {
                val ipAddress: InetAddress = InetAddress.getByName("api.cloud.vendor.example")
                result = !ipAddress.equals("")
            } catch (e: Exception) {
                result = false
                Timber.e("exception  $e")
            }
            result
        }

        /**
         * Blocks the calling thread until checkConnectionTask finishes, so the caller waits for
         * DNS resolution.
         */
        fun isHostRecheable() = run { runBlocking { checkConnectionTask() } }

        fun getIconForDevice(nodeName: String): Int {

            // Membership tests are run against the component types the mesh engine reports for
            // this node name.
            val componentType = MeshEngineManager.shared.mEngine.getComponentType(nodeName)
            val isColorOrange =
                DEVICE_TYPE_LIGHT_CTL in componentType || DEVICE_TYPE_LIGHT_HSL in componentType || DEVICE_TYPE_LIGHT_DIMMABLE in componentType
            LogUtil.e(Gson().toJson("deviceName->$nodeName $componentType"))

            // This check runs before the on/off server and client checks, so a node listing both
            // kinds gets the orange icon. Nodes matching none of them also get it.
            if (isColorOrange) {
                return R.drawable.ic_orange_device
            } else if (componentType.contains(DEVICE_TYPE_GENERIC_ON_OFF_SERVER)) {
                return R.drawable.ic_outlet
            } else if (componentType.contains(DEVICE_TYPE_GENERIC_ON_OFF_CLIENT)) {
                return R.drawable.ic_switch
            }
            return R.drawable.ic_orange_device
        }

        // maps a mesh component type to the cloud device type id
        fun getDeviceTypeIdFromComponentType(componentType: Int): String {
            // Every component type other than the dimmable light and the on/off server maps to the
            // last id.
            return when {
                componentType == DEVICE_TYPE_LIGHT_DIMMABLE -> "sylvania-a19-w"
                componentType == DEVICE_TYPE_GENERIC_ON_OFF_SERVER -> Constants.OUTLET_DEVICE_TYPE_ID
                else -> "sylvania-a19-c"
            }
        }

        fun isDeviceIsSwitch(nodeName: String): Boolean {
            // Case-insensitive substring test, so "Kitchen SWITCH 2" counts as a switch.
            return nodeName.contains("switch", true)
        }

        fun isDeviceIsOutlet(nodeName: String): Boolean {
            // Case-insensitive substring test, like isDeviceIsSwitch.
            return nodeName.contains("outlet", true)
        }

        /**
         * Removes only trailing whitespace, e.g. "ab  " becomes "ab" and "  ab" is unchanged; an
         * all-whitespace input becomes "". The same instance is returned when nothing needs
         * trimming.
         */
        fun removedSpaceAtLast(input: String): String {
            if (input.isEmpty()) {
                return input
            }

            var trimIndex = input.length
            while (trimIndex > 0 && Character.isWhitespace(input[trimIndex - 1])) {
                trimIndex--
            }

            return if (trimIndex == input.length) {
                input
            } else {
                input.substring(0, trimIndex)
            }
        }

        fun deleteNetworkFiles(context: Context) {
            // delete existing network json files
            val meshFolder = File(getInternalMeshFolderPath())
            if (meshFolder.exists()) {
                val files = meshFolder.list()
                for (fileNetwork in files) {
                    // Only files whose names contain NETWORK_PREFIX are deleted; other files and
                    // subfolders in the mesh folder stay.
                    if (fileNetwork.contains(Constants.NETWORK_PREFIX)) {
                        val isDeleted = File(meshFolder, fileNetwork).delete()
                        if (!isDeleted) {
                            Log.e("deleteNetworkFiles", "Network Files does not deleted..")
                        }
                    }
                }
                // Logged once the loop ends, whether or not each delete succeeded.
                Timber.d("Network Files deleted")
                Log.e("deleteNetworkFiles", "Network Files deleted..")
            }
        }

        fun resetCompleteDatabase() {
            // Provisioned devices are cleared first, then device records; other tables are left as
            // they are.
            AppDatabase.instance.provisionedDeviceDao.deleteAllProvisionedDevices()
            AppDatabase.instance.deviceDao.deleteAllDevices()
        }

        fun getFirmwareDestFile(deviceModel: String?): File {
            // mkdirs creates the mesh folder if it is missing and does nothing when it exists.
            File(getInternalMeshFolderPath()).mkdirs()
            // The path is the mesh folder plus the model with spaces removed plus ".bin", e.g. "A
            // 60" gives "A60.bin"; a null model gives "null.bin" through string concatenation.
            return File(getInternalMeshFolderPath() + deviceModel?.replace(" ", "") + ".bin")
        }

        fun getGoogleFirmwareDestFile(deviceModel: String?): File {
            // "Mesh" with a capital M is a different folder from the lowercase mesh folder on
            // Android's case-sensitive internal storage.
            val destFolder = File(SmartPlusApplication.appContext.filesDir, "/Mesh")
            if (!destFolder.exists()) {
                destFolder.mkdirs()
            }
            return File(destFolder.absolutePath + "/" + deviceModel?.replace(" ", "") + ".bin")
        }

        fun getAppleFirmwareDestFile(deviceModel: String?): File {
            // A nested folder keeps this file apart from getGoogleFirmwareDestFile's file for the
            // same model name.
            val destFolder = File(SmartPlusApplication.appContext.filesDir, "/Mesh/AppleFirmware")
            if (!destFolder.exists()) {
                destFolder.mkdirs()
            }
            return File(destFolder.absolutePath + "/" + deviceModel?.replace(" ", "") + ".bin")
        }

        fun getDeviceIDFromName(deviceName: String?): String {
            val devices =
                AppDatabase.instance.deviceDao.getDevicesWithId(deviceName)
            // Only the first row for the name is used; "" when the name is unknown.
            return if (devices.isNotEmpty()) devices[0].deviceId else ""
        }

        fun getNameFromDeviceID(deviceId: String?): String {
            val devices =
                AppDatabase.instance.deviceDao.getDeviceInfo(deviceId)
            // Only the first row for the id is used; "" when the id is unknown.
            return if (devices.isNotEmpty()) devices[0].deviceName else ""
        }

        fun isConnectedToInternet(context: Context): Boolean {
            val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeNetwork = connectivityManager.activeNetworkInfo
            // True for any active network that is connected or still connecting; it does not prove
            // that the internet is reachable.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting()
        }

        fun isConnectedToInternetElseShow(context: Context, container: View): Boolean {
            val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeNetwork = connectivityManager.activeNetworkInfo
            val internetState = activeNetwork != null && activeNetwork.isConnectedOrConnecting()
            // When offline, the no-internet message is shown in a snackbar anchored to container
            // before false is returned.
            if (!internetState) {
                snackBar(
                    context.getString(R.string.no_internet_msg),
                    container
                )
            }
            return internetState
        }

        /**
         * Joins each byte as a signed decimal, separated by dots, e.g. [1, 2, 10] gives "1.2.10".
         * Bytes above 127 print as negative numbers, and an empty array gives "".
         */
        fun convertversionBytestoString(versionBytes: ByteArray): String {
            var ver = ""
            for (i in versionBytes.indices) {
                ver += versionBytes[i].toString()
                if (i != versionBytes.size - 1) {
                    ver += "."
                }
            }
            return ver
        }

        fun convertAsciiBytestoString(name: ByteArray): String {
            val nameBuilder = StringBuilder()
            // the last byte is skipped
            for (i in name.indices) {
                if (i != name.size - 1) {
                    // Each kept byte becomes the character with that code, so only ASCII text
                    // converts as expected; empty and one-byte arrays give "".
                    val nameValue: Int = name[i].toChar().toInt()
                    nameBuilder.append(nameValue.toChar().toString())
                }
            }
            return nameBuilder.toString()
        }

        /***
         * check the space in string
         */
        fun isStringNullOrWhiteSpace(value: String?): Boolean {
            if (value == null) {
                return true
            }
            for (i in value.indices) {
                if (!Character.isWhitespace(value[i])) {
                    return false
                }
            }
            return true
        }

        /**
         * Shows a snackbar on content with sideMargin added to both side margins and marginBottom
         * added to the bottom margin. Gravity is set to bottom for coordinator, frame and linear
         * parents. Relative parents get only the margins, and constraint parents are pinned to
         * content's bottom. Any other params type is reapplied unchanged.
         */
        fun snackBar(message: String, content: View, sideMargin: Int = 20, marginBottom: Int = 30,timer:Int =Snackbar.LENGTH_LONG) {

            val snack = Snackbar.make((content), message, timer)
            val params = snack.view.layoutParams
            when (params) {
                is CoordinatorLayout.LayoutParams -> {
                    params.gravity = Gravity.BOTTOM
                    params.setMargins(
                        params.leftMargin + sideMargin,
                        params.topMargin,
                        params.rightMargin + sideMargin,
                        params.bottomMargin + marginBottom
                    )
                }
                is FrameLayout.LayoutParams -> {
                    params.gravity = Gravity.BOTTOM
                    params.setMargins(
                        params.leftMargin + sideMargin,
                        params.topMargin,
                        params.rightMargin + sideMargin,
                        params.bottomMargin + marginBottom
                    )
                }
                is LinearLayout.LayoutParams -> {
                    params.gravity = Gravity.BOTTOM
                    params.setMargins(
                        params.leftMargin + sideMargin,
                        params.topMargin,
                        params.rightMargin + sideMargin,
                        params.bottomMargin + marginBottom
                    )
                }

                is RelativeLayout.LayoutParams -> {
                    params.setMargins(
                        params.leftMargin + sideMargin,
                        params.topMargin,
                        params.rightMargin + sideMargin,
                        params.bottomMargin + marginBottom
                    )
                }

                is ConstraintLayout.LayoutParams -> {
                    params.bottomToBottom = content.id
                    params.setMargins(
                        params.leftMargin + sideMargin,
                        params.topMargin,
                        params.rightMargin + sideMargin,
                        params.bottomMargin + marginBottom
                    )
                }
            }
            snack.view.layoutParams = params
            val textView = snack.view.findViewById<TextView>(R.id.snackbar_text)
            // Lets longer messages wrap to three lines; the safe call skips this if the text view
            // is not found.
            textView?.maxLines = 3
            snack.show()
        }

        /**
         * Returns only the hue in degrees, from 0 up to 360, e.g. pure red gives 0, green 120 and
         * blue 240; saturation and brightness are dropped.
         */
        fun colorToAngle(color: Int): Float {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            return hsv[0]
        }

        // check for version and name
        fun checkForNetwork(user: User, currentVersion: Int): Boolean {
            // True only when the user's custom data has a non-empty network JSON name and a
            // non-zero version greater than currentVersion. For example, cloud 5 against local 4
            // gives true; a null or 0 version gives false.
            if (user.custom() != null && user.custom().networkJsonName() != null && user.custom().networkJsonName()?.isNotEmpty()==true) {
                val version = user.custom().networkJsonVersion()
                val networkName = user.custom().networkJsonName()

                Timber.i("version : $version : networkName : $networkName")
                Timber.i("currentVersion : $currentVersion")
                if (version != null && version != 0 ) {
                    return version > currentVersion
                }
            }
            return false
        }

        @Suppress("unused")
        fun storeLogToTextFile(
            time: String,
            category: String,
            type: String,
            description: String
        ) {
            try {
                val destFolder = File(SmartPlusApplication.appContext.filesDir, "ApplicationLog")
                if (!destFolder.exists()) {
                    destFolder.mkdirs()
                }
                val destFile = File(destFolder, "Log.txt")
                filePath = destFile
                FileWriter(destFile, true).use { writer ->
                    writer.append(" Time :" + time + "  Category :" + category + "  Type :" + type + "  Description :" + description + "\n")
                    writer.flush()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Maps each top-level key to its position in the order JSONObject.keys() yields them, e.g.
         * {"a":{},"b":{}} gives {0:"a", 1:"b"}. Nested values are never read.
         */
        fun jsonToMap(json: JSONObject): Map<Int, String> {
            val retMap = mutableMapOf<Int, String>()

            fun toMap(
                json: JSONObject
            ): Map<Int, String> {
                var count = 0
                json.keys().forEach { key ->
                    retMap[count] = key;
                    count++
                }
                return retMap
            }

            return toMap(json)
        }

        fun isUSBuild(): Boolean {
            // True when the build flavour name contains the us_flavour constant, as in
            // openBestPracticesActivity.
            return if (BuildConfig.FLAVOR.contains(Constants.us_flavour)) {
                true
            } else {
                false
            }
        }

        fun openCustomTab(context: Context, url: String) {
            try {
                val customTabsIntent = CustomTabsIntent.Builder().build()
                // CLEAR_TOP is added to the tab's launch intent. Any launch failure, such as no
                // app able to open the URL, is only logged.
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                customTabsIntent.launchUrl(context, Uri.parse(url))
            } catch (e: Exception) {
                Timber.d(e)
            }
        }

        fun updatedNetworkAvailable(cloudVersion: Int, context: Context): Boolean {
            // Strictly greater is required, so an equal version is not an update. Because the
            // stored default is 0, any positive cloud version counts as new before a version is
            // saved.
            return cloudVersion > getLocalNetworkVersion(context)
        }

        fun getLocalNetworkVersion(context: Context): Int {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            return pref.getInt(Constants.KEY_NETWORK_VERSION, 0)
        }

        fun setLocalNetworkVersion(context: Context, version: Int) {
            // apply writes in the background; after storing a version, updatedNetworkAvailable
            // returns false for that same cloud version.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(Constants.KEY_NETWORK_VERSION, version).apply()
        }

        fun openBestPracticesActivity(context: Context) {
            // The default page is kept when the language is not one of the four handled below.
            var url =
                "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products"
            if (BuildConfig.FLAVOR.contains(Constants.us_flavour)) {
                // US doc page
                url = "https://forum.vendor.example/t/best-practices-for-using-your-smart-bluetooth-lights/117"
            } else {
                // doc page for the device language
                when (Locale.getDefault().getLanguage()) {
                    "fr" -> {
                        url =
                            "https://www.vendor-fr.example/particuliers/smart/faq/faq-sur-les-produits-bluetooth-smart"
                    }

                    "de" -> {
                        url =
                            "https://www.vendor-de.example/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte"
                    }

                    "it" -> {
                        url =
                            "https://www.vendor-it.example/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-bluetooth"
                    }

                    "es" -> {
                        url =
                            "https://www.vendor-es.example/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-bluetooth"
                    }

                    else -> {
                        url =
                            "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products"
                    }
                }
            }
            openCustomTab(context, url)
        }

        fun convertNetworkToBase64(networkData: String): String {
            // Base64.DEFAULT inserts line breaks in long output and ends with a newline;
            // convertBase64ToNetwork accepts them and restores the original UTF-8 text.
            return Base64.encodeToString(networkData.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        }

        fun convertBase64ToNetwork(networkData: String): String {
            // Base64.decode throws IllegalArgumentException on malformed input, and this method
            // does not catch it.
            val base64EncodedData = Base64.decode(networkData, Base64.DEFAULT)
            return String(base64EncodedData, Charsets.UTF_8)
        }
    }
}
