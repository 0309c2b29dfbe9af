/*
 * Holds the routine task under edit and writes the user's choices onto it, and passes group
 * lookups and tracking start and stop to the shared mesh engine. routineTask must be set before
 * any save call, or the lateinit read throws.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager

class RoutineTaskDetailViewModel(application: Application): AndroidViewModel(application) {
    val mSwitchOnOff: MutableLiveData<Boolean> by lazy {
        MutableLiveData()
    }

    lateinit var routineTask: RoutineTaskBean

    fun getComponents(groupName: String): Array<String> {
        return MeshEngineManager.shared.mEngine.getGroupComponent(groupName).toTypedArray()
    }

    fun startTracking() {
        MeshEngineManager.shared.mEngine.startTracking()
    }

    fun stopTracking() {
        MeshEngineManager.shared.mEngine.stopTracking()
    }

    fun saveOnOffState(onOff: Boolean) {
        // Stored as given into isOff, so true marks the task off.
        routineTask.isOff = onOff
    }

    fun saveHSL(color: Int, saturationPercent: Int) {
        // Zero is ignored, leaving saturation, color and type unchanged.
        if(color == 0) return

        routineTask.saturation = saturationPercent
        routineTask.color = color
        routineTask.deviceType = DeviceType.DEVICE_TYPE_HSL
    }

    fun saveCCTValue(temperature: Int) {
        if(temperature == 0) return

        routineTask.cct = temperature
        // The last non-zero saveHSL or saveCCTValue call decides deviceType.
        routineTask.deviceType = DeviceType.DEVICE_TYPE_CTL
    }

    fun onWheelSelected(lightness: Int) {
        routineTask.lightness = lightness
    }
}
