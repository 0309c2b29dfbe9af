/*
 * Keeps the cloud device records, the local Room device table and the mesh engine's device list in
 * step. syncCloudDevicesWithNetwork matches cloud records to mesh device names through the two
 * private helpers. It then creates cloud records for mesh devices the cloud lacks and deletes
 * cloud records that are groups, duplicates or absent from the mesh. insertDevices copies server
 * devices into the database. syncData and firstGetDevice turn the engine and cloud callback APIs
 * into suspend functions, and getGMTTimeByNTP supplies a time for callers.
 */
package com.renbevia.smartplus.appservice

import android.provider.Settings
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.google.gson.JsonObject
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.data.repository.SntpClient
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.evbenia.meshenginelib.core.MeshCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber
import java.text.SimpleDateFormat
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object ThinCloudSyncUtils {

    /**
     * The stored list is read once before the loop, so a second server record with an id already
     * seen in this call is not found in allDevice and reaches insertDevice again.
     */
    fun insertDevices(devices: List<Device>?) {
        var deviceExist: Boolean
        val allDevice = AppDatabase.getInstance().deviceDao.getDevices()
        devices?.forEach { deviceFromServer ->
            deviceExist = false
            // Only the first stored entry with the same id is updated
            allDevice?.firstOrNull { device -> deviceFromServer.deviceId() == device.deviceId }?.let { device ->
                deviceExist = true
                // A known device gets only brightness and temperature from the server; its stored
                // name, hue and saturation stay as they are. Gson's get returns null for a missing
                // key, so asInt then throws.
                AppDatabase.getInstance().deviceDao.updateGroupBrigtness(device.deviceId, deviceFromServer.custom().get("brightness").asInt)
                AppDatabase.getInstance().deviceDao.updateGroupTemperature(device.deviceId, deviceFromServer.custom().get("temperature").asInt)
            }
            if (!deviceExist) {
                val newDevice = DeviceEntity()
                newDevice.deviceId = deviceFromServer.deviceId()
                newDevice.physicalId = deviceFromServer.physicalId()
                newDevice.deviceTypeId = deviceFromServer.devicetypeId()
                // Only the name is read null-safely; a missing "hue", "brightness", "saturation"
                // or "temperature" key makes the following lines throw.
                newDevice.deviceName = deviceFromServer.custom().get("deviceMeshName")?.asString
                newDevice.deviceHue = deviceFromServer.custom().get("hue").asInt
                newDevice.deviceBrightness = deviceFromServer.custom().get("brightness").asInt
                newDevice.deviceSaturation = deviceFromServer.custom().get("saturation").asInt
                newDevice.deviceCct = deviceFromServer.custom().get("temperature").asInt
                Timber.d("Inserting Device ${newDevice.deviceName}")
                AppDatabase.getInstance().deviceDao.insertDevice(newDevice)
            }
        }
    }

    /**
     * A record counts as a group only when its type id is exactly "virtual-light-group".
     */
    private fun isMeshGroup(
        device: Device
    ): Boolean {
        if (device.devicetypeId() == "virtual-light-group") return true
        return false
    }

    // True only when the key is present and does not map to null
    fun hasNonNullValue(
        json: JsonObject,
        key: String
    ): Boolean {
        return if(json.has(key)) {
            !json.get(key).isJsonNull
        } else false
    }

    // Current time from an NTP server, or the local clock if the request fails
    suspend fun getGMTTimeByNTP(sntp: SntpClient): Long {
        return withContext(Dispatchers.IO){
            // The result is read back from sntp.ntpTime after a successful request, so the client
            // instance carries the value between the two calls.
            if (sntp.requestTime("time.apple.com", 10000)) {
                FileWrite.getInstance().save("check NTP time from server success ----> ${sntp.ntpTime} get ntp time successfully", FileWrite.Level.INFO)
                sntp.ntpTime
            } else {
                FileWrite.getInstance().save("check NTP time from server failed", FileWrite.Level.INFO)
                System.currentTimeMillis()
            }
        }
    }

    /**
     * Builds a cloud record with default state: power on, brightness 100, saturation 100, hue 0,
     * temperature 2700. The physicalId is the current epoch millis as text, so it differs between
     * calls made in different milliseconds.
     */
    private fun addMissingDevice(deviceMeshName: String){
        val custom = JsonObject()
        // The display name is the text before the first '-', so "Lamp-1A2B" gives "Lamp", and a
        // name without '-' is used whole.
        custom.addProperty("name", deviceMeshName.split("-")[0])
        custom.addProperty("deviceMeshName", deviceMeshName)
        custom.addProperty("power", true)
        custom.addProperty("brightness", 100)
        custom.addProperty("saturation", 100)
        custom.addProperty("hue", 0)
        custom.addProperty("temperature", 2700)
        // A device is created only when the engine reports a component type for the name, and the
        // last (most specific) type picks the cloud device type.
        if(MeshEngineManager.shared.mEngine.getComponentType(deviceMeshName).isNotEmpty()) {
            val device = Device()
                .devicetypeId(Utility.getDeviceTypeIdFromComponentType(MeshEngineManager.shared.mEngine.getComponentType(deviceMeshName).last().toInt()))
                .physicalId("${System.currentTimeMillis()}")
                .custom(custom)
            ThinCloudManager.createDevice(device)
        }
    }

    /**
     * Matches on "deviceMeshName", or on "name" for a record without one, as
     * syncCloudDevicesWithNetwork does, and returns the first match.
     */
    private fun getSimilarDeviceFromList(
        oldDevices: MutableList<Device>,
        device: Device,
    ): Device? {
        // A record is matched by "deviceMeshName", or by "name" when that key is absent or JSON
        // null; a record with neither key throws.
        oldDevices.forEach { oldDevice ->
            val oldDeviceMeshName =
                if (!hasNonNullValue(oldDevice.custom(), "deviceMeshName")) {
                    oldDevice.custom().get("name").asString
                } else {
                    oldDevice.custom().get("deviceMeshName").asString
                }
            val newDeviceMeshName = if (!hasNonNullValue(device.custom(), "deviceMeshName")){
                device.custom().get("name").asString
            } else{
                device.custom().get("deviceMeshName").asString
            }
            if(oldDeviceMeshName == newDeviceMeshName){
                return oldDevice
            }
        }
        return null
    }

    /**
     * Decides whether the incoming record should be deleted, keeping the earlier-created record
     * among those with the same mesh name. If the first match in the list was created at 10:00 and
     * the incoming one at 10:05, it returns true and the incoming one is dropped. With the times
     * swapped it returns false, and the caller replaces the stored one.
     */
    private fun checkWhichDeviceToDelete(
        oldDevices: MutableList<Device>,
        device: Device,
    ): Boolean {
        oldDevices.forEach { oldDevice ->
            val oldDeviceMeshName = if (!hasNonNullValue(oldDevice.custom(), "deviceMeshName")) {
                oldDevice.custom().get("name").asString
            } else {
                oldDevice.custom().get("deviceMeshName").asString
            }
            val newDeviceMeshName = if (!hasNonNullValue(device.custom(), "deviceMeshName")){
                device.custom().get("name").asString
            } else{
                device.custom().get("deviceMeshName").asString
            }
            if (oldDeviceMeshName == newDeviceMeshName) {
                // Both timestamps go through the same formatter, so they stay comparable. A string
                // that does not fit the pattern throws ParseException.
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                val oldDate = formatter.parse(oldDevice.createdAt())
                val newDate = formatter.parse(device.createdAt())
                val oldTime = oldDate?.time ?: 0L
                val newTime = newDate?.time ?: 0L
                return oldTime<=newTime
            }
        }
        // An incoming record with no same-named record in the list is marked for deletion.
        return true
    }

    /**
     * devicesToAdd starts as a copy of the mesh engine's device names. Each cloud record whose
     * name is still in it claims that name, removes it and is kept in newDevices. Any other record
     * either competes with a kept one of the same name or is deleted. Names still unclaimed at the
     * end get new cloud records.
     */
    fun syncCloudDevicesWithNetwork(cloudDevices: List<Device>?) {
        val allDevice = MeshEngineManager.shared.mEngine.allDevices
        val devicesToAdd = mutableListOf<String>()
        val devicesToDelete = mutableListOf<String>()
        val newDevices = mutableListOf<Device>()
        // With a null cloud list nothing is copied, created or deleted.
        cloudDevices?.let { cloudDevices ->
            allDevice?.let {
                devicesToAdd.addAll(it)
            }
            cloudDevices.forEach { cloudDevice ->
                val deviceMeshName = if (cloudDevice.custom().has("deviceMeshName")){
                    cloudDevice.custom().get("deviceMeshName").asString
                } else{
                    cloudDevice.custom().get("name").asString.apply {
                        // A group record is marked for deletion only when it has no
                        // "deviceMeshName"; return@forEach skips the matching below.
                        if(isMeshGroup(cloudDevice)) {
                            devicesToDelete.add(cloudDevice.deviceId()) //remove group from cloud
                            return@forEach
                        }
                    }
                }
                // Once devicesToAdd is empty, whether because the mesh has no devices or because
                // every name is claimed, each remaining record is deleted at once. For example,
                // with mesh device "A" and two cloud records named "A", the first claims "A" and
                // the second is deleted without the date comparison.
                if(devicesToAdd.size == 0){
                    ThinCloudManager.deleteDevice(cloudDevice.deviceId())
                } else {
                    if (devicesToAdd.contains(deviceMeshName)) {
                        devicesToAdd.remove(deviceMeshName)
                        newDevices.add(cloudDevice)
                    } else {
                        if(checkWhichDeviceToDelete(newDevices, cloudDevice)){
                            devicesToDelete.add(cloudDevice.deviceId())
                        } else{
                            val oldDevice = getSimilarDeviceFromList(newDevices, cloudDevice)
                            oldDevice?.let {
                                devicesToDelete.add(it.deviceId())
                            }
                            // When no similar record is found, oldDevice is null and remove does
                            // nothing, so the incoming record is simply added.
                            newDevices.remove(oldDevice)
                            newDevices.add(cloudDevice)
                        }
                    }
                }
            }
        }
        // Creations run only after the whole list has been classified, and deletions follow them.
        devicesToAdd.forEach {
            addMissingDevice(it)
        }
        devicesToDelete.forEach {
            ThinCloudManager.deleteDevice(it)
        }
    }

    /**
     * The network and provisioner names come from the device's ANDROID_ID, so each install gets
     * its own names. Work is done only when the current mesh is "DNetwork" and has no groups
     * besides the all-device group. The stored network is opened if the engine lists it, and
     * created otherwise. The call resumes true only after the all-device group is ensured.
     */
    suspend fun syncData(json: String) = suspendCoroutine<Boolean> { cont ->
        MeshEngineManager.shared.mEngine.getAllNetworks{_, meshNetworkList ->
            val uuid = Settings.Secure.getString(
                SmartPlusApplication.appContext
                    .contentResolver, Settings.Secure.ANDROID_ID
            )
            val networkId = "Network_$uuid"
            val provisionerName = "Provisioner_$uuid"
            MeshEngineManager.shared.mEngine.mNetworkName = networkId
            MeshEngineManager.shared.mEngine.mProvisionName = provisionerName
            val mesh = MeshCore.getInstance().currentMeshInfo
            // Leaving out the all-device group means a mesh holding only that group still counts
            // as having no groups.
            val groups = mesh.groups.filter { groupItem ->
                groupItem.name != "SYLVANIA_ALL_DEVICE_GROUP"
            }
            if (mesh.name == "DNetwork" && groups.isEmpty()) {
                FileWrite.getInstance().save("currentMesh is DNetwork,group is empty", FileWrite.Level.INFO)
                if (meshNetworkList.contains(networkId)) {
                    FileWrite.getInstance().save("networkName is DNetwork,so open old network ->$networkId")
                    // The current network is closed before the stored one is opened.
                    MeshEngineManager.shared.mEngine.closeNetwork()
                    // An unreadable network is reported twice, by the open and by its error
                    // handler, and only the first report may resume the call.
                    var failReported = false
                    MeshEngineManager.shared.mEngine.openNetwork(provisionerName, networkId) { _, status ->
                        FileWrite.getInstance().save("open status ->$status")
                        if(status == MeshState.ENGINE_SUCCESS.value){
                            if (!MeshEngineManager.shared.mEngine.allGroupsIncludeMaster.contains("SYLVANIA_ALL_DEVICE_GROUP")) {
                                MeshEngineManager.shared.mEngine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
                            }
                            cont.resume(true)
                        } else {
                            FileWrite.getInstance().save("open fail,so reset Network")
                            if (!failReported) {
                                failReported = true
                                cont.resume(false)
                            }
                        }
                    }
                } else {
                    FileWrite.getInstance().save("$networkId is not exist,so create meshNetwork")
                    // This callback has no guard against a second report, unlike the open branch.
                    MeshEngineManager.shared.mEngine.createNetwork(provisionerName, networkId) { _, status ->
                        if(status == MeshState.ENGINE_SUCCESS.value){
                            if (!MeshEngineManager.shared.mEngine.allGroupsIncludeMaster.contains("SYLVANIA_ALL_DEVICE_GROUP")) {
                                MeshEngineManager.shared.mEngine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
                            }
                            FileWrite.getInstance().save("$networkId create success")
                            cont.resume(true)
                        } else{
                            FileWrite.getInstance().save("$networkId create error")
                            cont.resume(false)
                        }
                    }
                }
            } else {
                FileWrite.getInstance().save("meshNetwork name is ${mesh.name},group is not empty,so return false")
                cont.resume(false)
            }
        }
    }

    /**
     * Resolves to a Triple of success flag, device list and code. On success the code is always
     * 200; on error it is the code the callback reports.
     */
    suspend fun firstGetDevice() = suspendCoroutine<Triple<Boolean, List<Device>?, Int>> { cont ->
        ThinCloudManager.getDevices(object : ITCManagerCallback {
            override fun responseSuccess(cmd: String, obj: Any?) {
                // obj is cast to a Retrofit Response and its body to a device list without checks,
                // so a null obj gives success with a null list.
                cont.resume(Triple(true, (obj as Response<*>?)?.body() as List<Device>?, 200))
            }

            override fun responseError(cmd: String, code: Int, message: String?) {
                LogUtil.d("cmd ->$cmd code ->$code message ->$message")
                cont.resume(Triple(false, null, code))
            }
        })
    }
}
