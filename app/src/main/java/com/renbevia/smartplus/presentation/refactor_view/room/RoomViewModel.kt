/*
 * Drives a room screen by sending power, brightness, colour-temperature and HSL changes to the
 * mesh engine, writing matching values to the local device table or the cloud. Group calls resolve
 * the room's members through the engine's getGroupComponent and act only on members whose name
 * yields a non-empty device id. Results of putNetworkFile arrive through the ITCManagerCallback
 * methods and are posted on mDelete with the current type. It also sizes the tab indicator and
 * sorts a group's lights for the UI.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.app.Application
import android.widget.FrameLayout

import androidx.core.graphics.ColorUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.node.HueCommandHandler
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility

class RoomViewModel(application: Application) : AndroidViewModel(application), ITCManagerCallback {
    var groupName = ""
    /**
     * Read when a putNetworkFile result arrives, not when the request is made, so set it before
     * starting that request.
     */
    var type = 0
    /**
     * First value tells whether putNetworkFile succeeded; second is the type current at that
     * moment. postValue lets the callbacks publish from any thread.
     */
    val mDelete: MutableLiveData<Pair<Boolean, Int>> by lazy {
        MutableLiveData<Pair<Boolean, Int>>()
    }
    val mSwitchOnOff: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }


    fun saveBrightnessValue(roomName: String, brightness: Int) {
        // Only updates the local brightness of each member with a device id; nothing is sent to
        // the mesh or the cloud here.
        MeshEngineManager.shared.mEngine.getGroupComponent(roomName) { type, components ->
            for (entry in components) {
                val id = Utility.getDeviceIDFromName(entry)
                val isGateway = id.isNotEmpty()
                if (isGateway) {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("power", Constants.KEY_SWITCH_ON)
                    jsonObject.addProperty("brightness", brightness)
                    AppDatabase.instance.deviceDao.updateGroupBrigtness(id, brightness)
                }
            }
        }
    }


    fun saveTemperatureValue(roomName: String, temperature: Int) {
        // Same member filtering as saveBrightnessValue, but only the stored temperature changes.
        MeshEngineManager.shared.mEngine.getGroupComponent(roomName) { type, components ->
            for (entry in components) {
                val id = Utility.getDeviceIDFromName(entry)
                val isGateway = id.isNotEmpty()
                if (isGateway) {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("power", Constants.KEY_SWITCH_ON)
                    jsonObject.addProperty("temperature", temperature)
                    jsonObject.addProperty("lastColorMode", "TEMPERATURE")
                    AppDatabase.instance.deviceDao.updateGroupTemperature(id, temperature)
                }
            }
        }
    }

    fun saveHueValue(roomName: String, hue: Int, saturation: Int) {
        // The engine resolves the room's members and passes them to the handler, which holds the
        // hue and saturation.
        MeshEngineManager.shared.mEngine.getGroupComponent(roomName, HueCommandHandler(hue, saturation))

    }

    /** Pushes the power state to the cloud: for every device of the room, or for the one device named. */
    fun saveOnOffState(roomName: String, state: Boolean, isGroupCommand: Boolean) {
        // For a single device, roomName is taken as that device's name and the callback runs at
        // once; ON_OFF only fills the callback's first parameter.
        if (isGroupCommand) MeshEngineManager.shared.mEngine.getGroupComponent(roomName, SaveOnOffStateCallback(this, state))
        else SaveOnOffStateCallback(this, state).invoke(MeshCommand.ON_OFF, listOf(roomName))
    }
    fun setONandOFF(componentName: String, value: Boolean) {
        MeshEngineManager.shared.mEngine.setOnOff(componentName, value)

    }

    fun onChangeBrightness(componentName: String, levelPercent: Int) {
        // The database keeps the full percent, while the mesh gets half of it.
        AppDatabase.instance.deviceDao.updateGroupBrigtness(componentName, levelPercent)
        // Halves the percent and truncates: 100 gives 50, 3 gives 1, and 1 gives 0, which the next
        // line raises to 1 so the light never gets level zero.
        val lum = (levelPercent * 0.5).toInt()
        MeshEngineManager.shared.mEngine.setBrightness(componentName, if (lum < 1) 1 else lum)

    }

    fun stopTracking() {
        MeshEngineManager.shared.mEngine.stopTracking()
    }

    fun startTracking() {
        MeshEngineManager.shared.mEngine.startTracking()
    }




    var indicatorWidth: Int = 0
    /**
     * Splits the tab strip evenly: 1000 px across 2 tabs gives 500 px. tabCount must be non-zero,
     * or the integer division throws. The same params object is changed and returned.
     */
    fun generateIndicatorParameter(tabsWidth: Int, tabCount: Int, indicatorParams: FrameLayout.LayoutParams): FrameLayout.LayoutParams {
        indicatorWidth = tabsWidth / tabCount
        indicatorParams.width = indicatorWidth
        return indicatorParams
    }


    fun getComponents(groupName: String): Array<String> {
        // Blocking form of getGroupComponent that returns the member names directly.
        return MeshEngineManager.shared.mEngine.getGroupComponent(groupName).toTypedArray()
    }

    fun getGroupBrightness(deviceName: String): Int {
        // Looks up devices by the given name; only the first match's deviceId is used for the
        // stored brightness.
        val list = AppDatabase.instance.deviceDao.getDevicesWithId(deviceName)
        return if (list.isNotEmpty()) {
            val brightness = AppDatabase.instance.deviceDao.getGroupBrigtness(list[0].deviceId)
            brightness
        } else {
            // With no matching device, the UI falls back to full brightness.
            100
        }
    }

    fun isLightAvailableInGroup(devices: Array<String>): Boolean {
        for (deviceName in devices) {
            // Checks each device in order and returns on the first one whose types include 5, 7 or
            // 8, logging the types of each device checked.
            val componentTypes = MeshEngineManager.shared.mEngine.getComponentType(deviceName)
            LogUtil.e("light type->" + componentTypes)
            if (componentTypes.contains(5) || componentTypes.contains(8) || componentTypes.contains(7)) {
                return true
            }
        }
        return false
    }
    fun isColorLightAvailableInGroup(devices: Array<String>): String {
        var tfCount = 0
        var rgbCount = 0
        for (deviceName in devices) {
            val componentTypes = MeshEngineManager.shared.mEngine.getComponentType(deviceName)
            // Only types 7 and 8 count here. Names containing "TibeaTW" count as temperature-only,
            // and all others count as colour.
            if (componentTypes.contains(8) || componentTypes.contains(7)) {
                if (deviceName.contains("TibeaTW")) {
                    tfCount++
                } else {
                    rgbCount++
                }
            }
        }
        // Any colour device wins. For example, one temperature device and one colour device give
        // tfCount 1 and rgbCount 1, so the result is "colour_device".
        return if (tfCount > 0 && rgbCount == 0) {
            "temperature_device"
        } else if (rgbCount > 0) {
            "colour_device"
        } else {
            "none"
        }
    }


    override fun responseError(cmd: String, code: Int, message: String?) {
        if (cmd == "putNetworkFile") {
            // A code -1 whose message shows the reply was not strict JSON is still posted as a
            // successful delete. Every other error on putNetworkFile posts false, and other
            // commands are ignored.
            if (code == -1 && message != null && message.contains("Use JsonReader.setLenient(true)")) {
                mDelete.postValue(Pair(true, type))
            } else {
                mDelete.postValue(Pair(false, type))
            }
        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "putNetworkFile") {
            mDelete.postValue(Pair(true, type))
        }
    }

    fun changeCTLValue(temperature:Int,groupName:String,lightnessPercent:Int):Boolean{
        // Zero means no temperature was chosen, so nothing is sent and the caller gets false.
        if (temperature==0){
            return false
        }else{
            // Lightness is halved and floored at 1, as in onChangeBrightness.
            val lum = (lightnessPercent * 0.5).toInt()
            MeshEngineManager.shared.mEngine.setCTL(groupName,if (lum<1) 1 else lum,temperature)
            return true
        }
    }


    fun checkAndCalculateColor(color: Int,saturationPercent: Int,groupName:String,lightnessPercent:Int):Boolean{
        if (color == 0){
            return false
        }else{
            // Only the hue from the colour is used, truncated from ColorUtils' 0 to 360 float.
            // Saturation comes from the parameter, and lightness is the halved percent.
            val hsl = FloatArray(3)
            ColorUtils.colorToHSL(color, hsl)
            val lum = (lightnessPercent * 0.5).toInt()
            MeshEngineManager.shared.mEngine.setHSL(groupName,hsl[0].toInt(),saturationPercent ,if (lum<1) 1 else lum)
            return true
        }
    }
}
