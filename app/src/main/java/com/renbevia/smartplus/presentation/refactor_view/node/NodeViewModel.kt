/*
 * Drives a single node screen: light commands go to the shared mesh engine, and the chosen values
 * are mirrored to the cloud through the command handlers or to the local Room database.
 * Brightness, CTL and HSL calls share one rule: the lightness percent is halved, truncated and
 * raised to at least 1 before it becomes the mesh level. Node removal is two-step: first probe the
 * node with an on/off read, then use forceReset when the probe times out or fails. The view model
 * is also its own callback for cloud deletion, where both responses are ignored.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.app.Application
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.Checker
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.meshmanagement.ResetDeviceAction
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.room.ProvisionedDeviceEntity
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class NodeViewModel(application: Application) : AndroidViewModel(application), ITCManagerCallback {
    /**
     * Created on first access and holds no value until something posts to it.
     */
    val mSwitchOnOff: MutableLiveData<Boolean> by lazy{
        MutableLiveData<Boolean>()
    }
    var type = -1


    /**
     * Set on off
     *
     * @param componentName
     * @param value
     */
    fun setOnOff(componentName: String, value: Boolean) {
        MeshEngineManager.shared.mEngine.setOnOff(componentName, value)

    }

    /**
     * Save on off state
     *
     * @param roomName
     * @param state
     * @param isGroupCommand
     */
    fun saveOnOffState(roomName: String, state: Boolean, isGroupCommand: Boolean) {
        // The power state goes to the cloud for every device of a room, or for the one device named.
        if (isGroupCommand) MeshEngineManager.shared.mEngine.getGroupComponent(roomName, OnOffCommandHandler(state))
        else OnOffCommandHandler(state).invoke(MeshCommand.ON_OFF, listOf(roomName))
    }

    /**
     * Change CTL value
     *
     * @param temperature
     * @param groupName
     * @param lightnessPercent
     */
    fun changeCTLValue(temperature: Int, groupName: String, lightnessPercent: Int): Boolean {
        // A zero temperature sends nothing and returns false. Otherwise, for example, 100 % gives
        // level 50 and 1 % gives 0, which is raised to 1.
        if (temperature == 0) return false
        var level: Int = (lightnessPercent * 0.5).toInt()
        MeshEngineManager.shared.mEngine.setCTL(groupName, if (level < 1) 1 else level, temperature)
        return true
    }

    /**
     * Save temperature value
     *
     * @param roomName
     * @param temperature
     */
    fun saveTemperatureValue(roomName: String, temperature: Int) {
        // Resolves the room's member devices through the engine and writes the temperature to each
        // device's database row by device ID; names without an ID are skipped.
        MeshEngineManager.shared.mEngine.getGroupComponent(
            roomName
        ) { type, components ->
            for (deviceName in components) {
                val deviceID = Utility.getDeviceIDFromName(deviceName)
                if (deviceID.isNotEmpty()) {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("power", Constants.KEY_SWITCH_ON)
                    jsonObject.addProperty("temperature", temperature)
                    jsonObject.addProperty("lastColorMode", "TEMPERATURE")
                    AppDatabase.instance.deviceDao.updateGroupTemperature(deviceID, temperature)
                }
            }
        }
    }

    /**
     * Both callbacks are empty, so the result of deleteDeviceFromCloud is neither reported nor
     * retried.
     */
    override fun responseSuccess(cmd: String, obj: Any?) {
    }

    override fun responseError(cmd: String, code: Int, message: String?) {}

    /**
     * Save hue value
     *
     * @param roomName
     * @param hue
     * @param saturation
     */
    fun saveHueValue(roomName: String, hue: Int, saturation: Int) {
        // Only the single name given is updated, because the room name is wrapped in a one-element
        // list rather than expanded to its group members.
        HueCommandHandler(hue, saturation).invoke(MeshCommand.HSL, listOf(roomName))
    }

    fun getDevicesInGroup(groupName: String) = MeshEngineManager.shared.mEngine.getGroupComponent(groupName)

    /**
     * Probes the node with an on/off read. onResult(true) means it did not answer within 10 s, so
     * it has to be reset by force; the returned job ends after onResult.
     */
    fun disableALLAttentionAndDeleteNode(nodeName: String, onResult: (isForceResetDevice: Boolean) -> Unit): Job = viewModelScope.launch {
        // Completed by the engine's on/off callback with true only when the read reports
        // ENGINE_SUCCESS.
        val answered = CompletableDeferred<Boolean>()
        MeshEngineManager.shared.mEngine.getOnOff(nodeName) { _, result, _, _ -> answered.complete(result == MeshState.ENGINE_SUCCESS.value) }
        // withTimeoutOrNull yields null after 10 s. Comparing with true turns both a timeout
        // (null) and a failed read (false) into a force-reset request, while a successful answer
        // gives false.
        onResult(withTimeoutOrNull(10000L) { answered.await() } != true)
    }

    /** Resets the node without waiting for its answer and drops it from the network (kick-out). */
    fun forceReset(nodeName: String, onResult: (status: Int) -> Unit) {
        // onResult gets an Int status either from the first element of the checker's error pair or
        // from the reset action's callback.
        Checker(MeshCommand.RESET_DEVICE).checkMeshAndServiceAttach().checkExistDevice(nodeName)
            .handlerError { _, p -> onResult(p.first.value) }
            .run(ResetDeviceAction(TLMeshEngine.getInstance(), nodeName) { _, status -> onResult(status) })
    }

    /**
     * Update device name
     *
     * @param oldName
     * @param newName
     * @param meshName
     */
    fun updateDeviceName(oldName: String?, newName: String?, meshName: String?) {
        val deviceID = Utility.getDeviceIDFromName(oldName)
        if (deviceID.isNotEmpty()) {
            AppDatabase.instance.deviceDao.updateGroupName(deviceID, meshName)
        }
    }

    /**
     * Delete device from cloud
     *
     * @param deviceName
     */
    fun deleteDeviceFromCloud(deviceName: String) {
        // The row is looked up by the given name through getDevicesWithId; only the first match's
        // device ID is sent to the cloud, and an empty result sends nothing.
        val provisionedDeviceList: List<DeviceEntity> =
            AppDatabase.instance.deviceDao.getDevicesWithId(deviceName)
        if (provisionedDeviceList.isNotEmpty()) {
            ThinCloudManager.deleteDevice(provisionedDeviceList[0].deviceId, this)
        }
    }

    fun changeDeviceNameInDatabase(mNodeName: String, reNameDevice: String) {
        val deviceEntityList: List<ProvisionedDeviceEntity> =
            AppDatabase.instance.provisionedDeviceDao.getDevicesFromName(mNodeName)
        // Each row with the old name is renamed and saved on its own; if no row matches, nothing
        // is written.
        deviceEntityList.forEach {
            it.deviceName = reNameDevice
            AppDatabase.instance.provisionedDeviceDao.updateProvisionedDevice(it)
        }
    }

    fun onWheelSelected(name: String, levelPercent: Int) {
        // Uses the same halving and floor as the CTL path: 37 % gives 18.5, which becomes 18, and
        // 1 % gives 0.5, which is below 1 and so becomes 1.
        MeshEngineManager.shared.mEngine.setBrightness(name, if (levelPercent * 0.5 < 1) 1 else (levelPercent * 0.5).toInt())
    }

    fun checkAndCalculateColor(color: Int, saturationPercent: Int, groupName: String, lightnessPercent: Int): Boolean {
        if (color == 0) return false
        // 颜色转换为 HSL，取色相
        val hsl = FloatArray(3)
        // colorToHSL fills hsl[0] with the hue in degrees, and truncating it gives the integer hue
        // sent to setHSL. The saturation percent is passed through unchanged.
        ColorUtils.colorToHSL(color, hsl)
        val level = (lightnessPercent * 0.5).toInt()
        MeshEngineManager.shared.mEngine.setHSL(
            groupName,
            hsl[0].toInt(),
            saturationPercent,
            if (level < 1) 1 else level
        )
        return true
    }

    fun startTracking() {
        MeshEngineManager.shared.mEngine.startTracking()
    }

    fun stopTracking() {
        MeshEngineManager.shared.mEngine.stopTracking()
    }
}
