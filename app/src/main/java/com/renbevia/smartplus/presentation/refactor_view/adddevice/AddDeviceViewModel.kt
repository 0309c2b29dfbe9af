/*
 * Drives the add-device flow. It fetches a firmware catalogue from one of four channels and keeps
 * the raw JSON body in mBluData. It then publishes the outcome, together with the caller's type
 * and BluetoothDevice, through mDevicesData. The version, URL and device-type lookups all parse
 * that same string, so a fetch must succeed before onCreateDevice or the getDevice* helpers can
 * return anything useful. The class also writes new devices to the Room database and renames them
 * in the cloud and locally. It downloads firmware files and reports progress through
 * sendProgressUpdate, and passes provisioning commands on to MeshDeviceManager. Cloud results come
 * back through the ITCManagerCallback overrides and end up as mPut values.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.data.repository.ApiResponse
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.room.ProvisionedDeviceEntity
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ble.mesh.core.ble.GattRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber
import java.io.File
import java.util.UUID

/**
 * As the ITCManagerCallback, this class reacts to just one command, "putNetworkFile". Every other
 * cmd passed to responseSuccess or responseError is ignored.
 */
class AddDeviceViewModel(application: Application) : AndroidViewModel(application),
    ITCManagerCallback {

    /**
     * Stays empty until a fetch returns code 200. After that it holds the body, or "{}" when the
     * body is null. A failed fetch leaves the previous value in place, and that old value is what
     * goes into the failure payload.
     */
    var mBluData: String = ""

    // The firmware lists of each channel, each failure returned inside the response.
    private val mApi2Interface = object {
        // Each member wraps one fetch function. Callers invoke these only inside
        // withContext(Dispatchers.IO), so the network work stays off the main thread.
        suspend fun getFirmwareUrl() = fetchOtaFileUrl()
        suspend fun getFirmwareUrlForAmazon() = fetchOtaFileUrlForAmazon()
        suspend fun getFirmwareUrlForAppleHomeKit() = fetchOtaFileUrlForAppleHomeKit()
        suspend fun getFirmwareUrlForGoogle() = fetchFirmwareUpdateForGoogle()
    }

    /**
     * Turns the switch on, off, on, then off, with a 2 s pause after each step, about 8 s in all.
     * The job is not kept, so two calls run interleaved. viewModelScope cancels the sequence when
     * the ViewModel is cleared.
     */
    fun testSwitchComponent(mNodeName: String) {
        viewModelScope.launch {
            MeshDeviceManager.turnOnSwitchComponent(mNodeName)
            delay(2000L)
            MeshDeviceManager.turnOffSwitchComponent(mNodeName)
            delay(2000L)
            MeshDeviceManager.turnOnSwitchComponent(mNodeName)
            delay(2000L)
            MeshDeviceManager.turnOffSwitchComponent(mNodeName)
            delay(2000L)
        }
    }

    /**
     * Runs the same on/off/on/off sequence with 2 s pauses as testSwitchComponent, but uses the
     * blinking commands.
     */
    fun testComponentByBlinking(mNodeName: String) {
        viewModelScope.launch {
            MeshDeviceManager.turnOnComponentByBlinking(mNodeName)
            delay(2000L)
            MeshDeviceManager.turnOffComponentByBlinking(mNodeName)
            delay(2000L)
            MeshDeviceManager.turnOnComponentByBlinking(mNodeName)
            delay(2000L)
            MeshDeviceManager.turnOffComponentByBlinking(mNodeName)
            delay(2000L)
        }
    }

    /**
     * Only code 200 counts as success. viewModelScope runs on the main dispatcher, so assigning
     * mDevicesData.value after withContext returns happens on the main thread.
     */
    fun getOtaFileUrl(type: String, device: BluetoothDevice?) {
        viewModelScope.launch {
            val response =
                withContext(Dispatchers.IO) {
                    mApi2Interface.getFirmwareUrl()
                }
            if (response.code == 200) {
                FileWrite.getInstance()
                    .save("Mesh server : OTA get server info Success", FileWrite.Level.INFO)
                LogUtil.json(response.body)
                mBluData = response.body ?: "{}"
                // The payload has three parts: a success flag; a (type, catalogue JSON, device)
                // triple, where type and device are echoed unchanged from the call; and the error
                // message, which is "" on success.
                mDevicesData.value = Triple(true, Triple(type, mBluData, device), "")
            } else {
                FileWrite.getInstance()
                    .save("Mesh server : OTA get server info error ${response.msg}", FileWrite.Level.INFO)
                mDevicesData.value = Triple(false, Triple(type, mBluData, device), response.msg ?: "")
            }
        }
    }

    // Keeps the bytes before the first zero byte
    fun replaceZero(bytes: ByteArray): ByteArray {
        // Counts the bytes up to the first zero. For example, [5, 7, 0, 9] gives nullIndex 2 and
        // the result [5, 7]. With no zero the whole array is copied, and with a leading zero the
        // result is empty.
        var nullIndex = 0
        for (b in bytes) {
            if (b == 0.toByte()) {
                break
            }
            nullIndex++
        }
        val newBytes = ByteArray(nullIndex)
        System.arraycopy(bytes, 0, newBytes, 0, nullIndex)
        return newBytes
    }

    /**
     * Parses mBluData again on every call, so the answer reflects whichever channel fetched
     * successfully last.
     */
    fun getDeviceVersion(deviceName: String): String {
        return Utility.getVersionFromResponse(mBluData, deviceName)
    }

    fun getDeviceSpecificURL(deviceName: String): String {
        return Utility.getFirmwareUrlFromResponse(mBluData, deviceName)
    }

    fun getDeviceSpecificURLEx(deviceName: String): String {
        return Utility.getFirmwareUrlFromResponseEx(mBluData, deviceName)
    }

    /**
     * Created on first access. It is written by all four catalogue fetches, which share this one
     * stream.
     */
    val mDevicesData: MutableLiveData<Triple<Boolean, Triple<String, String, BluetoothDevice?>, String>> by lazy {
        MutableLiveData<Triple<Boolean, Triple<String, String, BluetoothDevice?>, String>>()
    }

    /**
     * The cloud name is the text before the first "-": "Lamp-01" gives "Lamp", and a name without
     * a dash is used whole. The full mRename becomes deviceMeshName.
     */
    fun onCreateDevice(mRename: String, mDeviceName: String) {
        val addRequest = JsonObject()
        addRequest.addProperty("name", mRename.split("-")[0])
        addRequest.addProperty("deviceMeshName", mRename)
        addRequest.addProperty("power", true)
        addRequest.addProperty("brightness", 100)
        addRequest.addProperty("saturation", 100)
        addRequest.addProperty("hue", 0)
        addRequest.addProperty("temperature", 2700)

        // Nothing is stored while no catalogue has been loaded, because the device type id is
        // looked up from mBluData. In that case the skip is only written to the log file.
        if (mBluData.isNotEmpty()) {
            val device = Device() // 创建 Device 对象
                .devicetypeId(Utility.getDeviceTypeIdFromResponse(mBluData, mDeviceName))
                .physicalId(System.currentTimeMillis().toString())
                .custom(addRequest)

            LogUtil.e("Add Device type ->" + device.devicetypeId())

            val dbItem = DeviceEntity()
            // The local row gets a fresh random UUID, which is separate from the physical id.
            dbItem.deviceId = UUID.randomUUID().toString()
            dbItem.physicalId = device.physicalId()
            dbItem.deviceTypeId = device.devicetypeId()
            // This reads back the deviceMeshName just put into the custom JSON, so it equals
            // mRename.
            dbItem.deviceName = device.custom()["deviceMeshName"]?.asString
            dbItem.deviceHue = 0
            dbItem.deviceBrightness = 100
            dbItem.deviceSaturation = 100
            dbItem.deviceCct = 3000
            AppDatabase.instance.deviceDao.insertDevice(dbItem)
        } else {
            FileWrite.getInstance().save("mBluData is empty, so device loading is delayed")
        }
    }

    /**
     * Same flow as getOtaFileUrl, but it fetches the catalogue meant for Amazon-connected devices.
     * It also overwrites mBluData on success.
     */
    fun getOtaFileUrlForAmazon(type: String, device: BluetoothDevice?) {
        viewModelScope.launch {
            val response =
                withContext(Dispatchers.IO) {
                    mApi2Interface.getFirmwareUrlForAmazon()
                }
            if (response.code == 200) {
                FileWrite.getInstance()
                    .save("Mesh server : OTA get server info Success", FileWrite.Level.INFO)
                LogUtil.json(response.body)
                mBluData = response.body ?: "{}"
                mDevicesData.value = Triple(true, Triple(type, mBluData, device), "")
            } else {
                FileWrite.getInstance()
                    .save("Mesh server : OTA get server info error ${response.msg}", FileWrite.Level.INFO)
                mDevicesData.value = Triple(false, Triple(type, mBluData, device), response.msg ?: "")
            }
        }
    }

    //Apple Home kit的管理逻辑
    fun getOtaFileUrlForAppleHomeKit(type: String, device: BluetoothDevice?) {
        // Unlike the other channels, this variant publishes to mDevicesData first and writes the
        // log line afterwards.
        viewModelScope.launch {
            val response =
                withContext(Dispatchers.IO) {
                    mApi2Interface.getFirmwareUrlForAppleHomeKit()
                }
            if (response.code == 200) {
                LogUtil.json(response.body)
                mBluData = response.body ?: "{}"
                mDevicesData.value = Triple(true, Triple(type, mBluData, device), "")
                FileWrite.getInstance()
                    .save("HomeKit server : OTA get server info Success", FileWrite.Level.INFO)
            } else {
                mDevicesData.value = Triple(false, Triple(type, mBluData, device), response.msg ?: "")
                FileWrite.getInstance()
                    .save("HomeKit server : OTA OTA get server info error ${response.msg}", FileWrite.Level.INFO)
            }
        }
    }


    /**
     * This variant does not log the response body, but otherwise follows the same success and
     * failure handling as the others.
     */
    fun getOtaFileUrlForGoogle(type: String, device: BluetoothDevice?) {
        viewModelScope.launch {
            val response =
                withContext(Dispatchers.IO) {
                    mApi2Interface.getFirmwareUrlForGoogle()
                }
            if (response.code == 200) {
                mBluData = response.body ?: "{}"
                mDevicesData.value = Triple(true, Triple(type, mBluData, device), "")
                FileWrite.getInstance().save("Google server : OTA get server info Success", FileWrite.Level.INFO)
            } else {
                FileWrite.getInstance()
                    .save("Google server : OTA get server info error ${response.msg}", FileWrite.Level.INFO)
                mDevicesData.value = Triple(false, Triple(type, mBluData, device), response.msg ?: "")
            }
        }
    }


    fun updateDeviceNameInCloud(oldName: String, newName: String, meshName: String) {
        // When no id is found for oldName, the method does nothing, so neither the cloud nor the
        // database changes.
        val deviceId = Utility.getDeviceIDFromName(oldName)
        if (deviceId.isNotEmpty()) {
            val mSentJSON = JsonObject()
            mSentJSON.addProperty("name", newName)
            mSentJSON.addProperty("deviceMeshName", meshName)
            // The cloud device gets both names; locally only the mesh name is written, keyed by the
            // id found for oldName.
            ThinCloudManager.updateDeviceWithID(deviceId, mSentJSON)
            AppDatabase.instance.deviceDao.updateGroupName(deviceId, meshName)
        }
    }


    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "putNetworkFile") {
            // postValue is used because this callback may come from a non-main thread.
            mPut.postValue(true)
        }
    }

    override fun responseError(cmd: String, code: Int, message: String?) {
        when (cmd) {
            "putNetworkFile" -> {
                // An error with code -1 whose message mentions JsonReader.setLenient(true) still
                // reports true. Any other error reports false. postValue, as on success, so this
                // callback may arrive on any thread.
                mPut.postValue(code == -1 && message?.contains("Use JsonReader.setLenient(true)") == true)
            }
        }
    }

    /**
     * Carries the result of putFile. It is true on success, and also on the lenient-JSON error
     * case handled in responseError.
     */
    val mPut: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * 添加到DB
     */
    fun addProvisionedDeviceToDatabase(deviceName: String){
        // The device name fills both the name and the model fields. The firmware version starts at
        // the default constant.
        val dbItem = ProvisionedDeviceEntity()
        dbItem.deviceName = deviceName
        dbItem.deviceModel = deviceName
        dbItem.firmwareVersion = Constants.DEFAULT_FIRMWARE_VERSION
        AppDatabase.instance.provisionedDeviceDao.insertDevice(dbItem)
    }

    fun changeDeviceNameInDatabase(mNodeName: String, reNameDevice: String) {
        // Every provisioned row whose name matches mNodeName is renamed and updated one at a time.
        // When nothing matches, nothing changes.
        val deviceList = AppDatabase.instance.provisionedDeviceDao.getDevicesFromName(mNodeName)
        deviceList.forEach {
            it.deviceName = reNameDevice
            AppDatabase.instance.provisionedDeviceDao.updateProvisionedDevice(it)
        }
    }


    /**
     * Holds only the most recent download job. Each downloadFirmwareFile call overwrites it, so an
     * earlier download can no longer be cancelled through this field.
     */
    var downLoadManager: Job? = null

    /**
     * The triple is (value, status constant, destination path). Every value posted from this class
     * has 0 as its first element.
     */
    val sendProgressUpdate: MutableLiveData<Triple<Int, Int, String>> by lazy {
        MutableLiveData<Triple<Int, Int, String>>()
    }

    fun downloadFirmwareFile(device: BluetoothDevice,
                             firmwareUrl: String,
                             typeOfFirmwareUrl: String) {
        Timber.d("Download firmware Url:$firmwareUrl")

        val destFile =
            when (typeOfFirmwareUrl) {
                Constants.GOOGLE_FIRMWARE -> {
                    Utility.getGoogleFirmwareDestFile(device.name)
                }

                Constants.APPLE_FIRMWARE -> {
                    Utility.getAppleFirmwareDestFile(device.name)
                }

                else -> {
                    Utility.getFirmwareDestFile(device.name)
                }
            }


        // Catches exceptions that escape the coroutine body, such as a failure inside downloadFile
        // or the body!! check, and reports DOWNLOAD_FAILED with the destination path. Cancellation
        // does not reach this handler.
        val exceptionHandler =
            CoroutineExceptionHandler { _, throwable ->
                Timber.e(throwable, "downloadFile error")
                sendProgressUpdate.postValue(Triple(0, Constants.DOWNLOAD_FAILED, destFile.absolutePath))
            }
        downLoadManager =
            viewModelScope.launch(exceptionHandler) {
                val response: ApiResponse<ResponseBody> =
                    try {
                        // Exceptions thrown by the request itself are wrapped into an ApiResponse
                        // here, so they take the non-200 branch instead of reaching the handler.
                        ApiResponse(Api2Service.downLoadTaskApi.download(firmwareUrl))
                    } catch (throwable: Exception) {
                        ApiResponse(throwable)
                    }
                // This is posted after the request has already returned, even when it failed. A
                // failed request therefore produces IN_PROGRESS followed by FAILED.
                sendProgressUpdate.postValue(Triple(0, Constants.DOWNLOAD_IN_PROGRESS, destFile.absolutePath))

                if (response.code == 200) {
                    // A 200 response with a null body throws here, and the exception handler turns
                    // that into DOWNLOAD_FAILED.
                    downloadFile(destFile, response.body!!)
                } else {
                    LogUtil.e("download fail${response.msg}")
                    sendProgressUpdate.postValue(Triple(0, Constants.DOWNLOAD_FAILED, destFile.absolutePath))
                }
            }
    }

    private suspend fun downloadFile(file: File, body: ResponseBody) {
        // The file is written on the IO dispatcher because saving the downloaded bytes is blocking
        // work.
        withContext(Dispatchers.IO) {
            writeDownloadedFile(file, body)
        }
    }

    val mProvisionState: MutableList<Int> = mutableListOf()

    fun resumeProvision() {
        MeshDeviceManager.resumeProvision()
    }

    fun readVersionCode(callback: GattRequest.Callback) {
        MeshDeviceManager.readVersionCode(callback)
    }

    fun putFile() {
        viewModelScope.launch {
            // Passes this view model as the ITCManagerCallback, so the result comes back through
            // responseSuccess or responseError and is reported as mPut.
            putFile(this@AddDeviceViewModel)
        }
    }

    /**
     * Check if future version is available to upgrade against or not
     */
    fun checkUpdateAvailable(newVersion : String, oldVersion : String) : Boolean {
        // Compares the dot-separated numeric parts from left to right. For example, "1.3" against
        // "1.2.9" gives true at the second part, and "1.2" against "1.2.1" runs out of parts and
        // returns false. A part that is not a number throws NumberFormatException.
        val avail = newVersion.split(Regex("\\."))
        val current = oldVersion.split(Regex("\\."))

        if (current.isEmpty())
            return false

        for(i in avail.indices) {
            if (current.size > i) {
                if (avail[i].toInt() > current[i].toInt()) {
                    return true
                }

                if (avail[i].toInt() < current[i].toInt()) {
                    return false
                }
            } else {
                // When the new version has more parts, the first extra part decides the result.
                // For example, "1.2.1" against "1.2" gives true, and "1.2.0" against "1.2" gives
                // false.
                return avail[i].toInt() != 0
            }
        }
        return false
    }

    // 准备暂停
    fun requirePauseProvision() {
        // Only asks the mesh manager to pause provisioning; resumeProvision continues it.
        MeshDeviceManager.requirePauseProvision()
    }
}
