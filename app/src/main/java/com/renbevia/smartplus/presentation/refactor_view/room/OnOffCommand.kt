/*
 * Collects on/off replies from mesh devices into the shared map, one value per device name. Once
 * enough devices have answered, it sets the view model's switch from those values and then calls
 * the fragment's brightness handler with an empty map.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class OnOffCommand(
    private val fragment: MasterControlFragment,
    private val isTimeup: Ref.BooleanRef,
    private val brightnessGroup: MutableMap<String, Int>,
    private val countOfDevices: Int
) : Function4<MeshCommand, Int, String, Int, Unit> {
    override fun invoke(
        type: MeshCommand,
        isSuccess: Int,
        devicename: String,
        onOff: Int
    ) {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            if (isTimeup.element) {
                return@launch
            }
            LogUtil.e("isSuccess $isSuccess onOff $onOff devicename $devicename")
            if (brightnessGroup.containsKey(devicename)) {
                return@launch
            }
            if (MeshState.ENGINE_SUCCESS.value == isSuccess) {
                // Only successful replies are stored and counted toward countOfDevices, and a
                // device's first stored entry is never overwritten.
                brightnessGroup[devicename] = onOff
            }
            if (brightnessGroup.size >= countOfDevices) {
                LogUtil.d("--------Robin test handleBrightness by enough count")
                // Setting the flag here keeps later replies from reaching this block again.
                isTimeup.element = true
                fragment.fetchBrightnessHandle!!.removeCallbacksAndMessages(null)
                val list = ArrayList<Int>()
                for (brightness in brightnessGroup.values) {
                    // Only entries equal to 1 count as on.
                    if (brightness == 1) {
                        list.add(brightness)
                    }
                }
                val positiveCount = list.size
                if (positiveCount == countOfDevices) {
                    fragment.mViewModel.mSwitchOnOff.value = true
                } else if ((countOfDevices - positiveCount) == countOfDevices) {
                    fragment.mViewModel.mSwitchOnOff.value = false
                }
                fragment.handleBrightnesses(HashMap())
            }
        }
    }
}
