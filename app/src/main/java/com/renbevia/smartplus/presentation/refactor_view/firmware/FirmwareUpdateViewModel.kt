/*
 * Checks a server for a newer firmware version for a device model, downloads the firmware file
 * while reporting progress, and passes a file path to the mesh OTA engine. checkOtaUpgrade posts a
 * Triple to mCheckOtaUpgrade. downloadFirmwareFile streams a URL into a destination file and
 * publishes OtaDevice states through mDownloadProgress, tracking the coroutine in downLoadManager.
 * The remaining methods forward node names and paths to MeshEngineManager or stamp provisioned
 * devices in the Room database with the check time.
 */
package com.renbevia.smartplus.presentation.refactor_view.firmware

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.OtaDevice
import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.data.repository.ApiResponse
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber

class FirmwareUpdateViewModel(application: Application) :
    AndroidViewModel(application) {
    /**
     * Holds only the Job of the most recent download, because each downloadFirmwareFile call
     * overwrites it. Cancelling it ends the read loop at the next switch to Main, and the finally
     * block still closes the streams.
     */
    var downLoadManager: Job? = null
    /**
     * Each state carries the device name, a percentage and the destination file's absolute path.
     * In progress reports 0 to 100, completed always reports 100, and failed always reports 0.
     */
    val mDownloadProgress: MutableLiveData<OtaDevice> by lazy {
        MutableLiveData<OtaDevice>()
    }


    /**
     * Holds the values available, model and URL. When no update is available the model is empty
     * and the third value is either empty or Constants.UNKNWN_ERROR.
     */
    val mCheckOtaUpgrade: MutableLiveData<Triple<Boolean, String, String>> by lazy {
        MutableLiveData<Triple<Boolean, String, String>>()
    }
    /**
     *@param newVersion server current version number
     *@param oldVersion device current version number
     */
    private fun checkUpdateAvailable(newVersion: String, oldVersion: String): Boolean {
        // Dot-separated parts are compared as integers from left to right, and the first part that
        // differs decides. For example, "1.2.10" against "1.2.9" gives true because 10 > 9. A part
        // that is not a number makes toInt throw.
        val newVersionItems = newVersion.split(Regex("\\."))
        val oldVersionItems = oldVersion.split(Regex("\\."))
        if (oldVersionItems.isEmpty()) return false
        for (i in newVersionItems.indices) {
            // This applies when the server version has more parts than the device version. "1.2.1"
            // against "1.2" gives true, and "1.2.0" against "1.2" gives false.
            if (oldVersionItems.size <= i) return newVersionItems[i].toInt() != 0
            val firstValue = newVersionItems[i].toInt()
            val secondValue = oldVersionItems[i].toInt()
            if (firstValue > secondValue) {
                return true
            } else if (firstValue < secondValue) {
                return false
            }
        }
        // Reached when the versions are equal or the device version is longer, so "1.2" against
        // "1.2.3" gives false.
        return false
    }

    /**
     * check if the device have new version or not
     * Triple [isUpdateAvailable, deviceModel, url]
     */
    fun checkOtaUpgrade(deviceModel: String, deviceVersion: String) {
        viewModelScope.launch {
            // A thrown exception is wrapped in ApiResponse, so a network failure falls through to
            // the non-200 branch below.
            val response = try {
                ApiResponse(Api2Service.api.checkFirmwareUpdate())
            } catch (e: Exception) {
                ApiResponse<String>(e)
            }
            if (response.code == 200) {
                val versionFromResponse = Utility.getVersionFromResponse(response.body, deviceModel)
                // When no version is found for this model, Constants.UNKNWN_ERROR goes in the
                // third slot, which sets this case apart from a plain no-update result.
                if (versionFromResponse.isEmpty()) {
                    mCheckOtaUpgrade.postValue(Triple(false, "", Constants.UNKNWN_ERROR))
                    return@launch
                }
                val firmwareUrlFromResponse = Utility.getFirmwareUrlFromResponse(response.body, deviceModel)
                FileWrite.instance.save(
                    "FirmwareUpdate deviceName[$deviceModel] oldV=$deviceVersion newV=$versionFromResponse",
                    FileWrite.Level.INFO
                )
                Timber.d("oldV=$deviceVersion newV=$versionFromResponse")
                val isNewVersionAvailable = checkUpdateAvailable(versionFromResponse, deviceVersion)
                // While TestConstants.isMeshUpdateTest is set, an update is reported whatever the
                // version comparison gives.
                if (isNewVersionAvailable || TestConstants.isMeshUpdateTest) {
                    Timber.d("Update available")
                    mCheckOtaUpgrade.postValue(Triple(true, deviceModel, firmwareUrlFromResponse))
                } else mCheckOtaUpgrade.postValue(Triple(false, "", ""))
            } else {
                mCheckOtaUpgrade.postValue(Triple(false, "", ""))
            }
        }
    }

    /**
     * download firmware file from the server
     * @param deviceName device name
     * @param file firmware destination file
     * @param requestBody downloaded response body
     */
    private suspend fun downloadFile(deviceName: String, file: File, requestBody: ResponseBody) {
        // The blocking stream I/O runs on the IO dispatcher. Each progress update switches to
        // Main, so LiveData.value can be set synchronously.
        withContext(Dispatchers.IO) {
            val fileOutputStream = FileOutputStream(file)
            val bufferedInputStream = requestBody.byteStream().buffered()
            val data = ByteArray(1024 * 8)
            var total = 0
            var count: Int
            // Closed however the download ends, a failed read or a cancel included.
            try {
                while (bufferedInputStream.read(data).also { count = it } != -1) {
                    //保存数据到文件路径的文件中
                    fileOutputStream.write(data, 0, count)
                    // total is the number of bytes written so far. For example, 4096 of 16384
                    // bytes gives a fraction of 25.0, which is reported as 25.
                    total += count
                    //下载进度百分比
                    // 0 until the end when the server declares no length (-1).
                    val fraction = if (requestBody.contentLength() > 0) total / requestBody.contentLength().toFloat() * 100f else 0f
                    //回调
                    withContext(Dispatchers.Main) {
                        LogUtil.e("downLoad Progress:$fraction")
                        mDownloadProgress.value = OtaDevice(
                            deviceName,
                            fraction.toInt(),
                            Constants.DOWNLOAD_IN_PROGRESS,
                            file.absolutePath
                        )
                    }
                }
                // Runs only after read returns -1 at end of stream. It reports 100 even when no
                // content length was declared.
                withContext(Dispatchers.Main) {
                    mDownloadProgress.value = OtaDevice(
                        deviceName,
                        100,
                        Constants.DOWNLOAD_COMPLETED,
                        file.absolutePath
                    )
                }
            } finally {
                requestBody.close()
                fileOutputStream.close()
                bufferedInputStream.close()
            }
        }
    }

    /**
     * download firmware file from the server
     * @param deviceModel device model
     * @param firmwareUrl firmware url
     */
    fun downloadFirmwareFile(
        deviceModel: String,
        firmwareUrl: String
    ) {
        Timber.d("Download firmware Url:$firmwareUrl")
        // FileOutputStream overwrites this file from its start on every download.
        val destinationFile = Utility.getFirmwareDestFile(deviceModel)
        // Posted before the coroutine starts, so observers see the in-progress state at 0 at once.
        mDownloadProgress.postValue(
            OtaDevice(
                deviceModel,
                0,
                Constants.DOWNLOAD_IN_PROGRESS,
                destinationFile.absolutePath
            )
        )
        // Receives any exception that escapes the launched coroutine, such as a stream error
        // inside downloadFile or a null body at the !! below, and reports failure. A cancellation
        // is not passed to this handler.
        val handler = CoroutineExceptionHandler { _, exception ->
            LogUtil.e(exception)
            mDownloadProgress.postValue(
                OtaDevice(
                    deviceModel,
                    0,
                    Constants.DOWNLOAD_FAILED,
                    destinationFile.absolutePath
                )
            )
        }
        downLoadManager = viewModelScope.launch(handler) {
            val response = try {
                ApiResponse(Api2Service.downLoadTaskApi.download(firmwareUrl))
            } catch (e: Exception) {
                ApiResponse<ResponseBody>(e)
            }
            if (response.code == 200) {
                LogUtil.e("下载成功")
                // A null body throws here, and the handler above turns that into a failed state.
                downloadFile(deviceModel, destinationFile, response.body!!)
            } else {
                LogUtil.e("下载失败")
                mDownloadProgress.postValue(
                    OtaDevice(
                        deviceModel,
                        0,
                        Constants.DOWNLOAD_FAILED,
                        destinationFile.absolutePath
                    )
                )
            }

        }
    }

    /**
     * Forwards the node name to the OTA engine's connectComponent.
     */
    fun checkDeviceNameVersionNumber(nodeName: String) {
        MeshEngineManager.shared.mOTAEngine.connectComponent(nodeName)
    }

    fun getAllDevices(): List<String> {
        return MeshEngineManager.shared.mEngine.getAllDevices()
    }

    /**
     * The path, node name and BLE name go to the OTA engine unchanged. This method does not check
     * whether a download has finished.
     */
    fun startOtaUpgrade(nodeName: String, destinationPath: String, bleName: String) {
        Timber.d("OTA_STAT:- nodeName: $nodeName  FilePath: $destinationPath  BleName: $bleName")
        MeshEngineManager.shared.mOTAEngine.startOtaUpgrade(nodeName, destinationPath, bleName)
    }

    fun stopOtaUpgrade() {
        MeshEngineManager.shared.mOTAEngine.stopOtaUpgrade()
    }

    fun updateCheckedOn(deviceName: String) {
        // The DAO query runs on the calling thread, and every device with this name is updated.
        val devices = AppDatabase.instance.provisionedDeviceDao.getDevicesFromName(deviceName)
        val context = getApplication<Application>()
        val text = context.resources.getString(R.string.firmware_checked_on)
        devices.forEach {
            // Flavors whose name contains "us" store the localized label followed by the
            // abbreviated month, day, year and 24-hour time. Other flavors store only
            // Date.toString().
            if (BuildConfig.FLAVOR.contains("us")) {
                val simpleDateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm")
                it.firmwareCheckedOn = text + " " + simpleDateFormat.format(Date())
            } else {
                it.firmwareCheckedOn = Date().toString()
            }
            AppDatabase.instance.provisionedDeviceDao.updateProvisionedDevice(it)
        }
    }
}
